package de.weldetia.stashcat.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.callbacks.ChatRequests;
import de.weldetia.stashcat.callbacks.SearchRequests;
import de.weldetia.stashcat.database.UserStore;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.callbacks.MemberCallbacks;
import de.weldetia.stashcat.interfaces.callbacks.UserCallbacks;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.transfer.TransferPayloads.IdAndGroup;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.FileFactory;
import de.weldetia.stashcat.utils.SortUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.a.ApiErrorCode;
import de.weldetia.stashcat_api.model.messages.Seen;
import de.weldetia.stashcat_api.model.user.Group;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.model.visibility.Visibility;
import de.weldetia.stashcat_api.request.company.CompanyRequest;
import de.weldetia.stashcat_api.request.company.UserIdsRequest;
import de.weldetia.stashcat_api.request.conversation.SearchRequest;
import de.weldetia.stashcat_api.request.group.CompanyTypeRequest;
import de.weldetia.stashcat_api.request.group.GroupNameRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Enum with one constant, so the whole process shares a single manager; the constructor runs once,
 * on first access to INSTANCE.
 */
@SuppressLint("UseSparseArrays")
public enum UserManager {
    INSTANCE;

    /**
     * Minimum gap passed to DateFormatter.isTimeDifferenceExceeded; when respectTime is true,
     * update calls inside this gap are skipped.
     */
    private static final long minDifferenceBetweenUpdates = 300L;
    private static final String TAG = "UserDataManager";
    private static com.google.common.eventbus.AsyncEventBus eventBus;
    /**
     * While isUsersUpdating or isLoadingMissingUsers is set, loadMissingUsers only queues IDs in
     * missingUsers instead of sending a request.
     */
    public boolean isUsersUpdating = false;
    public boolean isGroupsUpdating = false;
    public boolean isLoadingMissingUsers = false;
    /**
     * Pending user IDs: filled while a load is running, emptied of the IDs that an empty response
     * returns, and re-requested at the end of each processUsers task.
     */
    ArrayList<Long> missingUsers = new ArrayList<>();
    /**
     * Both maps are replaced wholesale by updated copies in processGroups and processUsers, so a
     * reader holding the old reference never sees a half-filled map.
     */
    private Map<Long, Group> userGroups = new HashMap<>();
    private Map<Long, User> users = new HashMap<>();
    private Date latestGroupsUpdate = null;
    private Date latestUsersUpdate = null;
    private ExecutorService groupsDataExecutor;
    private ExecutorService usersDataExecutor;

    /**
     * Konstruktor
     */
    UserManager() {
        initUserExecutor();
        initGroupExecutor();
        SocketManager.eventBus.register(this);
        // Fills the maps synchronously from the database, so getUser can answer right after first
        // access without any network call.
        initFromDB();
    }

    /**
     * Fügt einen speziellen User als Platzhalter für die IDs -1 und 0 ein
     */
    private void addDummyUser() {
        // Both -1 and 0 point to the same dummy instance, whose own ID is -1; getUser also maps
        // every other unknown ID below 1 to the -1 entry.
        User dummy = getDummyUser();
        users.put(-1L, dummy);
        users.put(0L, dummy);
    }

    /**
     * Extrahiert die IDs der übergebenen User
     *
     * @param users User
     * @return User ID als Liste
     */

    private List<Long> extractUserIDs(List<User> users) {
        List<Long> IDs = new ArrayList<>();

        for (User user : users)
            IDs.add(user.getId());

        return IDs;
    }

    /**
     * Liefert den EventBus, der bei Bedarf erzeugt wird.
     *
     * @return event bus to send and receive events.
     */
    public static synchronized com.google.common.eventbus.AsyncEventBus getEventBus() {
        // Created lazily under the class lock, so concurrent first calls still share one instance;
        // its threads are named "user-group-events-thread-0", "-1" and so on.
        if (eventBus == null)
            eventBus = new com.google.common.eventbus.AsyncEventBus(
                    Executors.newCachedThreadPool(
                            new ThreadFactoryBuilder().setNameFormat("user-group-events-thread-%d").build()
                    )
            );
        return eventBus;
    }

    /**
     * (re)init groupExecutor
     */
    private void initGroupExecutor() {
        // Single thread, so group tasks run in submission order; a database write queued from
        // inside processGroups runs only after that task ends. Thread names join TAG without a
        // separator, e.g. "UserDataManagergroup-data-thread-0".
        groupsDataExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat(TAG + "group-data-thread-%d").build()
        );
    }

    /**
     * (re)init usersExecutor
     */
    private void initUserExecutor() {
        // Single thread for all user tasks; the save queued by processUsers runs after the current
        // task, e.g. as "UserDataManageruser-data-thread-0".
        usersDataExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat(TAG + "user-data-thread-%d").build()
        );
    }

    /**
     * Verarbeitet empfangene Gruppen
     * Hierbei wird anhand von Prüfungen festgestellt, welche der erhaltenen Gruppen sich wirklich geändert haben, um
     * dann weiteres UI triggern erst dann zu tun, wenn wirklich Gruppen verändert wurden
     * ** Die Verarbeitung läuft im groupsDataExecutor **
     *
     * @param groups    empfangene Gruppen
     * @param companyId ID der Firma, zu der die Gruppen gehören
     */
    private void processGroups(List<Group> groups, long companyId) {
        groupsDataExecutor.execute(() -> {
            // An empty list produces no signals and no database write.
            if (groups.size() > 0) {
                ArrayList<Group> updatedGroups = new ArrayList<>();
                for (Group group : groups) {
                    Group storedGroup = userGroups.get(group.getId());
                    if (storedGroup != null) {
                        // take over data of the stored group
                        group.hasChanged(storedGroup);
                    }
                    // Only new or changed groups go into the copy, the signals and the database.
                    if (storedGroup == null || storedGroup.isDifferent(group)) {
                        updatedGroups.add(group);
                    }
                }
                // Work on a copy and swap it in afterwards, so readers keep a complete map
                // meanwhile.
                Map<Long, Group> groupsMapCopy = new HashMap<>(userGroups);
                putGroups(updatedGroups, groupsMapCopy);
                // only if the groups belong to the current company, push to UI
                if (companyId == App.getFileCache().getSelectedCompanyId()) {
                    userGroups = groupsMapCopy;
                    // Two signals: one without data and one carrying only the changed groups.
                    signaliseGroupsUpdated();
                    signaliseGroupsUpdated(updatedGroups);
                }

                updateGroupDataBase(updatedGroups, companyId);
            }
        });
    }

    /**
     * Verarbeitet empfangene User
     * Hierbei wird anhand von Prüfungen festgestellt, welche der Daten sich wirklich geändert haben, um
     * dann weiteres UI triggern erst dann zu tun, wenn wirklich relevante Daten in der App verändert wurden
     * ** Die Verarbeitung läuft im usersDataExecutor **
     *
     * @param usersArray empfangene User
     */
    private void processUsers(ArrayList<User> usersArray) {
        // Null or empty input returns before anything is queued.
        if (usersArray == null || usersArray.isEmpty()) return;

        usersDataExecutor.execute(() -> {
            if (usersArray.size() > 0) {
                ArrayList<User> updatedUsers = new ArrayList<>();
                for (User user : usersArray) {
                    User dataUser = users.get(user.getId());

                    // Runs even when dataUser is null for a new ID, and before the comparison, so
                    // isDifferent sees the merged user.
                    user.mergeFrom(dataUser);

                    if (dataUser == null || dataUser.isDifferent(user)) {
                        updatedUsers.add(user);
                        // Only for an existing user whose image string changed, compared
                        // case-insensitively; shareProfile receives the old entry.
                        if (dataUser != null && !dataUser.getImage().equalsIgnoreCase(user.getImage())) {
                            FileFactory.shareProfile(dataUser);
                        }
                    }
                }
                Map<Long, User> usersMapCopy = new HashMap<>(users);
                putUsers(updatedUsers, usersMapCopy);
                users = usersMapCopy;
                // Both signals are sent even when updatedUsers is empty.
                signaliseUsersUpdated();
                signaliseUsersUpdated(updatedUsers);

                updateUserDataBase(updatedUsers);
            }

            // Passes a snapshot, so loadMissingUsers iterates a list that later queue changes
            // cannot alter.
            if (missingUsers.size() > 0)
                loadMissingUsers(new ArrayList<>(missingUsers));
        });
    }

    /**
     * Fügt die Gruppen in die übergebene Map ein.
     *
     * @param fetchedGroups  einzufügende Gruppen
     * @param existingGroups Map der Gruppen nach ID
     */
    private void putGroups(ArrayList<Group> fetchedGroups, Map<Long, Group> existingGroups) {
        for (Group group : fetchedGroups) {
            existingGroups.put(group.getId(), group);
        }
    }

    /**
     * Fügt die User in die übergebene Map ein und entfernt sie aus den fehlenden Usern
     *
     * @param fetchedUsers  einzufügende User
     * @param existingUsers Map der User nach ID
     */
    private void putUsers(ArrayList<User> fetchedUsers, Map<Long, User> existingUsers) {
        for (User user : fetchedUsers) {
            existingUsers.put(user.getId(), user);
            missingUsers.remove(user.getId());
        }
    }

    /**
     * Aktualisiert die Datenbank mit den empfangenen Gruppen.
     * ** Die Verarbeitung läuft im groupsDataExecutor
     *
     * @param groups    zu speichernde Gruppen
     * @param companyId ID der Firma
     */
    private void updateGroupDataBase(ArrayList<Group> groups, final long companyId) {
        // Queued behind the current group task; the companyId is captured at call time, not read
        // when the write runs.
        groupsDataExecutor.execute(() -> new UserStore(App.getAppContext()).saveGroups(companyId, groups));
    }

    /**
     * Aktualisiert User-Datenbank mit neu erhaltenen Usern.
     * Die Verarbeitung läuft im usersDataExecutor
     *
     * @param users Daten der Nutzer
     */
    private void updateUserDataBase(ArrayList<User> users) {
        usersDataExecutor.execute(() -> {
            new UserStore(App.getAppContext()).saveUsers(users);
        });
    }

    /**
     * Gesamtdaten bereinigen.
     * Alle Usergruppen und User aus dem Speicher entfernen.
     */
    public void clear() {
        // Order matters: clearUsers empties the map, so the dummy must be added again afterwards
        // for IDs below 1 to resolve.
        clearGroups();
        clearUsers();
        addDummyUser();
    }

    /**
     * Daten der Usergruppen bereinigen,
     * der aktuelle Executor wird dabei gestoppt.
     */
    public void clearGroups() {
        final ExecutorService oldExecutor = groupsDataExecutor;
        // The new executor is installed before the old one stops, so calls arriving in between
        // still find a running executor. shutdownNow interrupts the running task and drops queued
        // ones, including pending database writes.
        initGroupExecutor();
        oldExecutor.shutdownNow();

        userGroups = new HashMap<>();
        latestGroupsUpdate = null;

        // Reset so that a request from before the clear cannot block the next updateGroups.
        isGroupsUpdating = false;

        signaliseGroupsCleared();
    }

    /**
     * Bereinigt Users
     */
    public void clearUsers() {
        final ExecutorService oldExecutor = usersDataExecutor;
        // Same swap as clearGroups: queued user tasks and pending user saves are dropped.
        initUserExecutor();
        oldExecutor.shutdownNow();

        users = new HashMap<>();
        latestUsersUpdate = null;

        isUsersUpdating = false;

        signaliseUsersCleared();
    }

    /**
     * Setzt bei einem Firmenwechsel die letzte Update-Zeit der User zurück.
     */
    public void clearUsersCompanyChange() {
        // Only the timestamp is reset so the next updateUsers(true) passes the time check; cached
        // users stay.
        latestUsersUpdate = null;
    }

    /**
     * Erzeugt den Nutzer, der als Platzhalter dient
     *
     * @return Dummy-User
     */
    public User getDummyUser() {
        // A new instance on each call; its texts come from the app resources.
        Context context = App.getAppContext();
        User user = new User();
        user.setId(-1L);
        user.setFirstName(context.getString(R.string.user_dummy_first_name));
        user.setLastName(context.getString(R.string.user_dummy_last_name));
        user.setImage(context.getString(R.string.user_dummy_image));
        return user;
    }

    /**
     * Liefert alle Nutzer einer Gruppe zurück
     *
     * @param groupId Gruppen-ID
     * @return entsprechende User
     */
    public ArrayList<User> getGroupUsers(final long groupId) {
        // Unknown group: empty list, no request. Known group with members: cached members sorted,
        // unknown IDs left out and loaded in the background. Known group without members: empty
        // list now, the group is requested and the update signals follow.
        if (userGroups.containsKey(groupId)) {
            if (userGroups.get(groupId).getMemberIds().size() > 0) {
                ArrayList<Long> groupUserIDs = userGroups.get(groupId).getMemberIds();
                ArrayList<User> groupUsers = getUsersFromArray(groupUserIDs);

                SortUtils.sort(groupUsers);

                return groupUsers;
            }

            // Wenn der Gruppeneintrag noch keine Mitgliederdaten hat, wird die Gruppe direkt angefragt
            final long company = App.getFileCache().getSelectedCompanyId();
            final long groupID = userGroups.get(groupId).getId();
            final String groupName = userGroups.get(groupId).getName();

            ChatRequests.requestFirst((new GroupNameRequest(groupID, company, groupName)), new UserCallbacks.UserListener() {
                @Override
                public void onEmpty() {
                    /* INTENTIONALLY OMITTED */
                }

                @Override
                public void onLoaded(Group group) {
                    // Combined with the stored entry the same way as in processGroups.
                    Group storedGroup = userGroups.get(groupId);
                    if (storedGroup != null) {
                        group.hasChanged(storedGroup);
                    }

                    // Written straight into the live map, not through a copy.
                    userGroups.put(group.getId(), group);
                    ArrayList<Group> savedGroups = new ArrayList<>();
                    savedGroups.add(group);

                    // Saved under the company captured before the request.
                    updateGroupDataBase(savedGroups, company);

                    signaliseGroupsUpdated(savedGroups);

                    signaliseGroupsUpdated();
                }
            });
        }

        return new ArrayList<>();
    }

    /**
     * Liefert einen spezifischen Nutzer
     *
     * @param userId ID des Users
     * @return Userdaten
     */
    @Nullable
    public User getUser(long userId) {
        User user = null;

        // Known ID: cached user. Unknown ID below 1: the -1 dummy. Unknown positive ID: null now,
        // with a load queued, and the user arrives later with a users-updated signal.
        if (users.containsKey(userId))
            user = users.get(userId);
        else if (userId < 1)
            user = users.get(-1L);
        else
            loadMissingUser(userId);

        return user;
    }

    public ArrayList<Group> getUserGroups() {
        return new ArrayList<>(userGroups.values());
    }

    /**
     * Alle User als Liste zurückliefern
     *
     * @return List der User
     */
    public ArrayList<User> getUsersArray() {
        return new ArrayList<>(users.values());
    }

    /**
     * Liefert die bekannten User zu den IDs und lädt die fehlenden nach
     *
     * @param usersIds Liste der User-ID
     * @return gefundene Nutzer
     */
    public ArrayList<User> getUsersFromArray(ArrayList<Long> usersIds) {
        // Result keeps the order of usersIds and holds only cached users; all missing IDs go out
        // in one load.
        ArrayList<User> foundUsers = new ArrayList<>();
        ArrayList<Long> missingUserIds = new ArrayList<>();
        for (Long userId : usersIds) {
            User user = users.get(userId);
            if (user != null)
                foundUsers.add(user);
            else
                missingUserIds.add(userId);
        }

        loadMissingUsers(missingUserIds);

        return foundUsers;
    }

    /**
     * Liefert alle User aus eigener Datenhaltung
     *
     * @return User zu IDs
     */
    public Map<Long, User> getUsersMap() {
        return new HashMap<>(users);
    }

    /**
     * Lädt alle Gruppen und User aus der Datenbank
     */
    public void initFromDB() {
        // Uses the current company ID and writes straight into the live maps.
        UserStore store = new UserStore(App.getAppContext());
        ArrayList<Group> fetchedGroups = store.loadGroups(App.getFileCache().getSelectedCompanyId(), false);
        putGroups(fetchedGroups, userGroups);

        ArrayList<User> fetchedUsers = store.getAllUsers();
        putUsers(fetchedUsers, users);

        // Added after the database users, so stored entries under -1 or 0 are overwritten by the
        // dummy.
        addDummyUser();

        signaliseGroupsUpdated(fetchedGroups);
        signaliseUsersUpdated(fetchedUsers);
    }

    /**
     * Lade spezifischen User nach
     *
     * @param userId ID des Users
     */
    public void loadMissingUser(long userId) {
        // This local list hides the missingUsers field; the field is untouched here.
        ArrayList<Long> missingUsers = new ArrayList<>();
        missingUsers.add(userId);
        loadMissingUsers(missingUsers);
    }

    /**
     * Mehrere User nachladen
     *
     * @param userIds Liste der User-IDs
     */
    public void loadMissingUsers(final ArrayList<Long> userIds) {
        // Empty input does nothing.
        if (userIds.size() < 1) return;

        // While a load runs, IDs are only queued; duplicates and IDs below 1 are dropped here, but
        // not on the direct request path.
        if (isUsersUpdating || isLoadingMissingUsers) {
            for (Long userId : userIds) {
                if (!missingUsers.contains(userId) && userId > 0) missingUsers.add(userId);
            }
        } else {
            // Set before the background task starts, so a second call made right after this one
            // queues its IDs instead of sending another request.
            isLoadingMissingUsers = true;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                ApiClient apiClient = ApiProvider.getApiClient();

                UserIdsRequest request = new UserIdsRequest(com.google.common.primitives.Longs.toArray(userIds));
                apiClient.getUserApi().getUserInfos(request, users -> {
                    if (users.size() > 0)
                        processUsers(users);
                    else
                        missingUsers.removeAll(userIds);

                    // Cleared on success and on error, so later loads are not blocked.
                    isLoadingMissingUsers = false;
                }, volleyError -> isLoadingMissingUsers = false);
            });
        }
    }

    /**
     * Eventbus signalisiert Änderung an einem Objekt
     *
     * @param idAndGroup ID und Beschreibung des Objekts
     */
    @com.google.common.eventbus.Subscribe
    public void onObjectChanged(IdAndGroup idAndGroup) {
        // Only USER changes are handled. The user is fetched again even if cached, because
        // loadMissingUsers does not check the cache.
        switch (idAndGroup.getGroup()) {
            case USER: {
                loadMissingUser(idAndGroup.getId());
                break;
            }
        }
    }

    /**
     * Setzt für jeden Eintrag der Seen-Liste das Bild des bekannten Users
     *
     * @param seenList Liste
     */
    public void repairSeenList(ArrayList<Seen> seenList) {

        for (Seen seen : seenList) {
            // Unknown IDs queue a load and leave their entry unchanged; IDs below 1 get the dummy
            // image.
            User user = getUser(seen.getUserId());
            if (user != null) {
                seen.setExtraInfo(user.getImage());
            }
        }
    }

    /**
     * Signalisiert, die Gruppen wurden geleert
     */
    void signaliseGroupsCleared() {
        getEventBus().post(new GroupsClearedSignal());
    }

    /**
     * Signalisiert, dass Gruppen geändert wurden
     */
    void signaliseGroupsUpdated() {
        getEventBus().post(new GroupsUpdatedSignal());
    }

    /**
     * Signalisiert, welche Gruppen geändert wurden
     *
     * @param updatedGroups Geänderte Gruppen als Liste
     */
    void signaliseGroupsUpdated(ArrayList<Group> updatedGroups) {
        getEventBus().post(new GroupsUpdatedEvent(updatedGroups));
    }

    /**
     * Signalisiere, dass die Nutzerdaten geleert wurden
     */
    void signaliseUsersCleared() {
        getEventBus().post(new UsersClearedSignal());
    }

    /**
     * Signalisiere, dass die Nutzer geupdated wurden
     */
    void signaliseUsersUpdated() {
        getEventBus().post(new UsersUpdatedSignal());
    }

    /**
     * Signalisiere, welche User geupdated wurden
     *
     * @param updatedUsers Nutzerliste
     */
    void signaliseUsersUpdated(ArrayList<User> updatedUsers) {
        getEventBus().post(new UsersUpdatedEvent(updatedUsers));
    }

    /**
     * User und Gruppen aktualisieren
     */
    public void update() {
        // Both respect the minimum gap; each runs asynchronously and independently.
        updateUsers(true);
        updateGroups(true);
    }

    /**
     * Alle Gruppen abfragen und gleich auch die Mitgliederdaten abholen
     *
     * @param respectTime Zeithorizont der Anfrage
     */
    public void updateGroups(boolean respectTime) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // The check and the set run on a pool thread, so a call made while an update runs
            // returns without doing anything.
            if (isGroupsUpdating) return;
            isGroupsUpdating = true;

            // respectTime false skips the time check entirely.
            if (!respectTime || DateFormatter.isTimeDifferenceExceeded(latestGroupsUpdate, new Date(), minDifferenceBetweenUpdates)) {
                final long companyId = App.getFileCache().getSelectedCompanyId();

                ChatRequests.requestGroups(new CompanyTypeRequest(companyId, Visibility.ALL),
                        new UserCallbacks.UserListListener() {
                    @Override
                    public void onEmpty() {
                        // Each exit path resets the flag; otherwise every later updateGroups would
                        // return early.
                        isGroupsUpdating = false;
                    }

                    @Override
                    public void onLoaded(final List<Group> createdGroups) {
                        SearchRequests.search(new CompanyRequest(companyId),
                                App.getFileCache().getUserId(), new MemberCallbacks.MemberListCallback() {
                            @Override
                            public void onEmpty() {
                                isGroupsUpdating = false;
                            }

                            @Override
                            public void onLoaded(List<User> companyMembers) {
                                // Example: three company members with IDs 4, 7 and 9 give the
                                // first group memberIds [4, 7, 9] and count 3; the other groups
                                // keep their own data.
                                ArrayList<Long> users = new ArrayList<>(extractUserIDs(companyMembers));
                                createdGroups.get(0).setMemberIds(users);
                                createdGroups.get(0).setCount(companyMembers.size());
                                processGroups(createdGroups, companyId);

                                // Cleared as soon as processGroups has queued its task, not when
                                // that task has finished.
                                isGroupsUpdating = false;
                            }
                        });
                    }
                });
            } else {
                isGroupsUpdating = false;
            }
        });
    }

    /**
     * Nutzer zwecks Update übergeben
     *
     * @param user Nutzerdaten
     */
    public void updateUser(User user) {
        ArrayList<User> temp = new ArrayList<>();
        temp.add(user);
        processUsers(temp);
    }

    /**
     * Mehrere Nutzer auf einmal aktualisieren
     *
     * @param fetchedUsers Userliste
     */
    public void updateUsers(ArrayList<User> fetchedUsers) {
        processUsers(fetchedUsers);
    }

    /**
     * Alle Nutzer aktualisieren
     *
     * @param respectTime Anfrage, ob zeitlicher Horizont zu respektieren ist
     */
    public void updateUsers(boolean respectTime) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            if (isUsersUpdating) return;
            isUsersUpdating = true;
            if (!respectTime || DateFormatter.isTimeDifferenceExceeded(latestUsersUpdate, new Date(), minDifferenceBetweenUpdates)) {
                ApiClient apiClient = ApiProvider.getApiClient();
                SearchRequest request = new SearchRequest("", -1L);
                apiClient.getGroupApi().getAvailableContacts(request, fetchedUsers -> {
                    processUsers(fetchedUsers);
                    isUsersUpdating = false;
                }, volleyError -> {
                    // Any error other than LOGIN_NEEDED_ERROR still sends UsersUpdatedSignal; a
                    // login-needed error sends nothing.
                    if (volleyError.getCode() != ApiErrorCode.LOGIN_NEEDED_ERROR.getValue())
                        signaliseUsersUpdated();
                    isUsersUpdating = false;
                });
            } else {
                isUsersUpdating = false;
            }
        });
    }

    /**
     * Klasse zur Mitteilung dass Gruppen verändert wurden
     */
    public class GroupsUpdatedEvent {
        ArrayList<Group> groups;

        /**
         * Inner classes with private constructors, so only this manager creates these events; the
         * event holds the very list the manager built.
         */
        private GroupsUpdatedEvent(ArrayList<Group> groups) {
            this.groups = groups;
        }

        /**
         * Liefert aktualisierte Gruppen
         *
         * @return ArrayList der Gruppen
         */
        public ArrayList<Group> getGroups() {
            return this.groups;
        }
    }

    /**
     * Klasse für Signalisation dass Usergruppen gelöscht wurden
     */
    public class GroupsClearedSignal {
        private GroupsClearedSignal() {
        }
    }

    /**
     * Klasse für Signalisation dass User-Gruppen verändert wurden.
     */
    public class GroupsUpdatedSignal {
        private GroupsUpdatedSignal() {

        }
    }

    /**
     * Klasse um mitzuteilen das User verändert wurden
     */
    public class UsersUpdatedEvent {
        ArrayList<User> users;

        private UsersUpdatedEvent(ArrayList<User> users) {
            this.users = users;
        }

        /**
         * Liefert veränderte User als Liste
         *
         * @return veränderte User
         */
        public ArrayList<User> getUsers() {
            return this.users;
        }
    }

    /**
     * Klasse, um zu signalisieren dass User-Daten gelöscht wurden
     */
    public class UsersClearedSignal {
        private UsersClearedSignal() {
        }
    }

    /**
     * Klasse, um zu signalisieren dass User geupdatet wurden
     */
    public class UsersUpdatedSignal {
        private UsersUpdatedSignal() {
        }
    }
}
