/*
 * Fetches the company list and the settings of one company. Both requests go through the shared
 * ConnectionManager with a parsing lambda, which turns the JSON reply into Company or
 * CompanySettings objects for the caller's listener.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.model.company.Company;
import de.weldetia.stashcat_api.model.company.CompanySettings;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.d.company.CompanyIdParams;
import de.weldetia.stashcat_api.d.company.NoParamsRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyApi {
    private final ConnectionManager connectionManager;
    private final String baseUrl;

    /**
     * Package-private, so only code in this package, such as ApiClient, creates it; a null or
     * empty base URL fails with IllegalStateException.
     */
    CompanyApi(ConnectionManager connectionManager, String baseUrl) {
        this.connectionManager = connectionManager;
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("API: URL wurde nicht gesetzt.");
        }

        this.baseUrl = baseUrl;
    }

    public interface OnCompaniesListener {
        void onResult(ArrayList<Company> companies);
    }

    public void getCompanyMembers(NoParamsRequest data, final OnCompaniesListener listener,
                                  SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/company/member", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // Each element of the "companies" array becomes one Company, in array order;
                    // an element that is not an object reaches Company as null, because
                    // optJSONObject returns null for it.
                    JSONArray jsonCompanies = c.optJSONArray("companies");
                    ArrayList<Company> companies = new ArrayList<>();

                    for (int i = 0; i < jsonCompanies.length(); i++) {
                        companies.add(new Company(jsonCompanies.optJSONObject(i)));
                    }

                    listener.onResult(companies);
                }, resultListener));
    }

    public interface OnCompanySettingsListener {
        void onResult(CompanySettings settings);
    }

    public void getCompanySettings(CompanyIdParams data, final OnCompanySettingsListener listener,
                                   SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/company/settings", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // An absent "settings" key gives null, which is passed unchanged to
                    // CompanySettings.
                    JSONObject jsonSettings = c.optJSONObject("settings");

                    listener.onResult(new CompanySettings(jsonSettings));
                }, resultListener));
    }
}
