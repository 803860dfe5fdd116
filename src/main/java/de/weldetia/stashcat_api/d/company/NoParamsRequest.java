package de.weldetia.stashcat_api.d.company;

import de.weldetia.stashcat_api.request.base.BaseRequest;

/**
 * Request without parameters of its own.
 */
public class NoParamsRequest extends BaseRequest {
}
