package de.weldetia.stashcat.chat;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.database.CompanyStore;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.FileFactory;
import de.weldetia.stashcat_api.model.company.Company;
import de.weldetia.stashcat_api.d.company.NoParamsRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Zentrale Verwaltung von Firmen
 */
@SuppressLint("UseSparseArrays")
public enum CompanyDataManager {
    /**
     * Single shared instance; the constructor runs on first access.
     */
    INSTANCE;

    private static final String TAG = CompanyDataManager.class.getSimpleName();
    private static com.google.common.eventbus.AsyncEventBus eventBus;
    private boolean isUpdating = false;

    private ExecutorService dataExecutor;
    /**
     * Liste der Firmen als Map
     */
    Map<Long, Company> companiesMap = new ConcurrentHashMap<>();

    /**
     * Konstruktor
     */
    CompanyDataManager() {
        initDataExecutor();
        // Loading goes through processCompanies and therefore fills the map asynchronously. Since
        // the map starts empty, every stored company counts as updated, is signalled and is saved
        // back once.
        processCompanies(new CompanyStore().getCompanies());
    }

    /**
     * Liefert den EventBus, der bei Bedarf erzeugt wird
     *
     * @return EventBus für Firmen-Events
     */
    public static synchronized com.google.common.eventbus.AsyncEventBus getEventBus() {
        if (eventBus == null) {
            eventBus = new com.google.common.eventbus.AsyncEventBus(
                    Executors.newCachedThreadPool(
                            new ThreadFactoryBuilder().setNameFormat(TAG + "-event-thread-%d").build()
                    )
            );
        }
        return eventBus;
    }

    /**
     * initialisiere den Executor
     */
    private void initDataExecutor() {
        dataExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat(TAG + "-data-thread-%d").build()
        );
    }

    /**
     * Firmen erkennen und so speichern, dass auf diese zugegriffen werden kann
     *
     * @param companies empfangene Firmen
     */
    private void processCompanies(Collection<Company> companies) {
        // All company processing runs on this single thread, one call after another.
        final Map<Long, Company> targetMap = companiesMap;
        dataExecutor.execute(() -> {
            ArrayList<Company> updatedCompanies = new ArrayList<>();

            for (Company company : companies) {
                // Null entries and negative IDs are skipped; ID 0 is accepted.
                if (company == null || company.getId() < 0) continue;
                Company storedCompany = targetMap.get(company.getId());
                if (storedCompany == null || storedCompany.hasChanged(company)) {
                    targetMap.put(company.getId(), company);
                    updatedCompanies.add(company);
                    // Only for an existing company whose logo URL changed, compared
                    // case-insensitively; shareAttachment receives the old entry.
                    if (storedCompany != null && !storedCompany.getLogoUrl().equalsIgnoreCase(company.getLogoUrl()))
                        FileFactory.shareAttachment(storedCompany);
                }
            }

            // The flag is cleared and the end signal is sent even when nothing changed, including
            // after the startup load.
            isUpdating = false;
            signaliseCompanyUpdateEnded();

            // The change event and the database write happen only when at least one company
            // changed.
            if (updatedCompanies.size() > 0) {
                signaliseCompaniesUpdated(updatedCompanies);
                new CompanyStore().saveCompanies(updatedCompanies);
            }
        });
    }

    /**
     * Meldet dass Firmen geupdated wurden
     *
     * @param companies geänderte Firmen
     */
    private void signaliseCompaniesUpdated(Collection<Company> companies) {
        getEventBus().post(new CompaniesUpdatedEvent(companies));
    }

    /**
     * Signal dass Firmenupdate beendet wurde
     */
    private void signaliseCompanyUpdateEnded() {
        getEventBus().post(new CompanyUpdateEndedSignal());
    }

    /**
     * Firmendaten löschen
     */
    public void clear() {
        final ExecutorService oldExecutor = dataExecutor;
        // The new executor is set before the old one stops; unlike shutdownNow in UserManager,
        // shutdown lets tasks already queued run to completion.
        initDataExecutor();
        isUpdating = false;
        oldExecutor.shutdown();

        companiesMap = new ConcurrentHashMap<>();
    }

    /**
     * Liefert Firmen als Liste
     *
     * @return alle gemanagten Firmen als Liste
     */
    public ArrayList<Company> getCompaniesArray() {
        // A copy, so callers can change the list without affecting the managed data.
        return new ArrayList<>(companiesMap.values());
    }

    /**
     * Liefert alle Firmen als Map
     *
     * @return Gemanagte Firmen als Map
     * Schlüssel: ID der Firma
     */
    public Map<Long, Company> getCompaniesMap() {
        return new HashMap<>(companiesMap);
    }

    /**
     * Liefert eine Firma
     *
     * @param companyId Firmen-ID, die abgefragt wird
     * @return Instanz der Firma oder null, wenn nicht vorhanden.
     */
    @Nullable
    public Company getCompany(long companyId) {
        return companiesMap.get(companyId);
    }

    /**
     * Initiiert die Aktualisierung des Firmendatenbestandes
     */
    public void updateCompanies() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Skips if an update is running; the flag is cleared in processCompanies or in the
            // error callback.
            if (isUpdating) return;
            isUpdating = true;

            NoParamsRequest request = new NoParamsRequest();

            ApiProvider
                    .getApiClient()
                    .getCompanyApi().getCompanyMembers(request, company ->
                    processCompanies(company), volleyError -> isUpdating = false);
        });
    }

    /**
     * Event zum Mitteilen über veränderte Firmen
     */
    public class CompaniesUpdatedEvent {

        Collection<Company> companies;

        private CompaniesUpdatedEvent(Collection<Company> companies) {
            this.companies = companies;
        }

        /**
         * Liefert geänderte Firmen
         *
         * @return Firmendaten
         */
        public Collection<Company> getCompanies() {
            return companies;
        }
    }

    /**
     * Signal, dass das Firmenupdate beendet wurde.
     */
    public class CompanyUpdateEndedSignal {
        private CompanyUpdateEndedSignal() {

        }
    }
}
