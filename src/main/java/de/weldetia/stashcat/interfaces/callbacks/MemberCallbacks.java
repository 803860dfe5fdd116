/*
 * Listener for a loaded list of users, with onEmpty as the alternative outcome.
 */
package de.weldetia.stashcat.interfaces.callbacks;

import de.weldetia.stashcat_api.model.user.User;

import java.util.List;

public class MemberCallbacks extends BaseCallbacks {
    public interface MemberListCallback {
        void onLoaded(List<User> users);

        void onEmpty();
    }
}
