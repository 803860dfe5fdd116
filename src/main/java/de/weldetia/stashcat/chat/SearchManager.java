/*
 * Singleton search engine for chat messages, channels and users. It gathers messages from a local
 * database and from week-by-week server queries into one in-memory list, filters that list,
 * channel names and member names against SearchParameters, and publishes the results as events on
 * a shared AsyncEventBus. init must run first: it loads stored messages, the first server window
 * and the sorted channel list. doSearch then filters what is held, and when no message matches,
 * loadMoreMessages moves the time window one week further back. Message decoding and list appends
 * run on one single-thread executor and channel sorting on another, while the flags
 * isMessagesUpdating and isMoreDataAvailable gate further server loads.
 */
package de.weldetia.stashcat.chat;

import android.os.AsyncTask;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.callbacks.ApiRequests;
import de.weldetia.stashcat.database.MessageDatabase;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat.model.SearchParameters;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.sorting.NumericAwareComparator;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.request.channel.ChannelLookupRequest;
import de.weldetia.stashcat_api.request.channel.CompanyRequest;
import de.weldetia.stashcat_api.request.conversation.ConversationRefRequest;
import de.weldetia.stashcat_api.request.timerange.TimeRangeRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An enum with one constant makes the manager a process-wide singleton; the constructor runs once,
 * when the enum class initialises.
 */
public enum SearchManager {
    INSTANCE;

    private static final String TAG = de.weldetia.stashcat.chat.SearchManager.class.getSimpleName();
    /**
     * Created lazily by getEventBus; listeners must register on this bus to receive every event
     * posted by the handle and setHandle methods below.
     */
    public static AsyncEventBus eventBus;
    private SettingsManager settings;
    private ChatManager chatDataManager;
    private MessageDataManager messageDataManager;
    private ApiClient con;
    /**
     * processMessages runs its work here, so appends to messages happen one batch at a time in
     * arrival order; doSearch filters on the caller's thread and works on a copy.
     */
    private ExecutorService messagesExecutor;
    private ExecutorService chatsExecutor;
    /**
     * Accumulated decrypted messages, kept free of duplicate ids by indexForMessage; only clear()
     * removes entries.
     */
    private ArrayList<Message> messages;
    /**
     * Replaced by the sorted list when ChannelsSortTask finishes; until then it is empty, so
     * doSearch matches no channels.
     */
    private ArrayList<Channel> channels;
    /**
     * Set only by loadMoreMessages; cleared when a server page arrives, when the empty-week limit
     * is reached, on a request error, or when filtering throws.
     */
    public boolean isMessagesUpdating;
    public boolean isChannelsUpdating;
    /**
     * Reference instant fixed at construction; every search window is counted back from it, and
     * the shown code never moves it forward.
     */
    private long time_now;
    /**
     * Offset of the current window in weeks: getStart uses this value and getEnd uses it plus one,
     * so 0 means the most recent week before time_now.
     */
    private int searched_weeks;
    private boolean isMoreDataAvailable;
    /**
     * Consecutive empty server windows; reset to 0 by any non-empty result or a new doSearch, and
     * the search stops once it passes 16.
     */
    private int count_of_empty_weeks;

    private SearchManager() {
        this.settings = App.getSettings();
        this.chatDataManager = ChatManager.INSTANCE;
        this.messageDataManager = MessageDataManager.INSTANCE;
        this.con = ApiProvider.getApiClient();
        this.messagesExecutor = Executors.newSingleThreadExecutor((new ThreadFactoryBuilder()).setNameFormat("search-messages-thread-%d").build());
        this.chatsExecutor = Executors.newSingleThreadExecutor((new ThreadFactoryBuilder()).setNameFormat("search-chats-thread-%d").build());
        this.isMoreDataAvailable = true;
        this.count_of_empty_weeks = 0;
        this.messages = new ArrayList();
        this.channels = new ArrayList();
        this.isMessagesUpdating = false;
        this.isChannelsUpdating = false;
        this.time_now = -1L;
        this.searched_weeks = 0;
        // time_now was set to -1 just above, so this branch runs every time and stamps the current
        // clock.
        if (this.time_now == -1L) {
            this.time_now = System.currentTimeMillis();
        }

    }

    /**
     * Keeps channels whose name contains the query regardless of case, for example query "Dev"
     * matches "devops". The result is posted only for a non-empty query.
     */
    private void filterListChannels(ArrayList<Channel> list, final SearchParameters parameters) {
        final String query = parameters.getQuery();
        handleSetFilterlistChannels(Lists.newArrayList(Collections2.filter(list, new Predicate<Channel>() {
            public boolean apply(Channel input) {
                return input.getName().toLowerCase().contains(query.toLowerCase());
            }
        })), parameters);
    }

    /**
     * Narrows a snapshot of messages through a chain of lazy Guava views, copies and sorts the
     * survivors newest first, then either publishes them or asks the server for an older week.
     */
    private void filterListMessages(final ArrayList<Message> list, final SearchParameters parameters) {
        final String query = parameters.getQuery();
        final RecipientType category = parameters.getCategory();
        final long endTime = parameters.getEndTime();
        final long startTime = parameters.getStartTime();
        final Date fromDate = parameters.getFromDate();
        final Date toDate = parameters.getToDate();

        // With an empty list nothing is posted and no further load starts, so a search made before
        // any message has arrived produces no message event.
        if (list.size() >= 1) {
            StashLog.verbose(TAG, "filterListMessages");
            try {
                StashLog.verbose(TAG, "Collections2.filter");

                // Collections2.filter returns live views, so no predicate runs until the copy
                // below iterates the chain; every condition that applies must hold, as with AND.
                Collection messagesFiltered = Collections2.filter(Collections.unmodifiableCollection(list), new Predicate<Message>() {
                    public boolean apply(Message input) {
                        return input.getText().toLowerCase().contains(query.toLowerCase());
                    }
                });

                // Only when both a category and an endTime are given: endTime is compared with the
                // message target id, limiting results to that one chat of that type.
                if (category != null && endTime > 0) {
                    messagesFiltered = Collections2.filter(messagesFiltered, new Predicate<Message>() {
                        public boolean apply(Message input) {
                            return input.getTargetId() == endTime && input.getTargetType() == category;
                        }
                    });
                }

                // A positive startTime is matched against the sender id, keeping only that
                // sender's messages.
                if (startTime > 0) {
                    messagesFiltered = Collections2.filter(messagesFiltered, new Predicate<Message>() {
                        public boolean apply(Message input) {
                            return input.getSenderId() == startTime;
                        }
                    });
                }

                // Keeps messages sent before fromDate; a message with no sent date passes this
                // step.
                if (fromDate != null) {
                    messagesFiltered = Collections2.filter(messagesFiltered, new Predicate<Message>() {
                        public boolean apply(Message input) {
                            Date sent = input.getSentDate();
                            if (sent == null) {
                                return true;
                            }
                            return sent.before(fromDate);
                        }
                    });
                }

                // Keeps messages sent after toDate; a message with no sent date is dropped here.
                if (toDate != null) {
                    messagesFiltered = Collections2.filter(messagesFiltered, new Predicate<Message>() {
                        public boolean apply(Message input) {
                            Date sent = input.getSentDate();
                            if (sent == null) {
                                return false;
                            }
                            return sent.after(toDate);
                        }
                    });
                }


                // Copying iterates the view chain over the backing list; if a
                // ConcurrentModificationException occurs, the copy is retried until one pass
                // completes.
                boolean fail = true;
                ArrayList<Message> newMess = new ArrayList<>();
                while (fail) {
                    try {
                        newMess = new ArrayList<>(messagesFiltered);
                        fail = false;
                    } catch (ConcurrentModificationException e) {
                        StashLog.warn(TAG, "ConcurrentModificationException: ", e);
                    }
                }

                StashLog.verbose(TAG, "Collections.sort");
                // Sorts newest first by sent date; when a date is missing, the comparator pushes
                // that message toward the end.
                Collections.sort(newMess, new Comparator<Message>() {
                    @Override
                    public int compare(Message p1, Message p2) {
                        if (p2.getSentDate() == null) {
                            return -1;
                        }
                        if (p1.getSentDate() == null) {
                            return 1;
                        }
                        return p2.getSentDate().compareTo(p1.getSentDate());
                    }
                });

                // If nothing matches, another week is requested; its results come back through
                // processMessages and are filtered again. An unmatched query therefore keeps
                // widening until a match, the empty-week limit or an error, unless a load is
                // already running.
                if (newMess.size() > 0) {
                    StashLog.verbose(TAG, "newMess.size > 0");
                    handleSetFilterlistMessages(newMess, parameters);
                } else {
                    StashLog.verbose(TAG, "newMess.size <= 0");
                    loadMoreMessages(parameters);
                }

                // Reports the size of the whole held list, not the number of matches.
                handleSetSearchedMessagesCount(messages.size());
            } catch (Exception e) {
                StashLog.error(TAG, Log.getStackTraceString(e));
                isMessagesUpdating = false;
                setHandleMessageEndUpdating();
            }
        }

    }

    /**
     * Matches against "First Last" with a single space, so a query can span both names; "n l"
     * matches a user named Ann Lee.
     */
    private void filterListUsers(ArrayList<User> list, final SearchParameters parameters) {
        final String query = parameters.getQuery();
        handleSetFilterlistUsers(Lists.newArrayList(Collections2.filter(list, new Predicate<User>() {
            public boolean apply(User input) {
                return (input.getFirstName() + " " + input.getLastName()).toLowerCase().contains(query.toLowerCase());
            }
        })), parameters);

    }

    /**
     * Older bound of the window: time_now minus searched_weeks + 1 weeks, so searched_weeks 2
     * gives three weeks back. The milliseconds are then scaled by 0.001 and truncated to whole
     * seconds, and that number is wrapped in the returned Date.
     */
    private Date getEnd() {
        Calendar calendar = Calendar.getInstance();
        long time_in_millis = time_now;
        calendar.setTimeInMillis(time_in_millis);
        calendar.add(Calendar.WEEK_OF_YEAR, -(searched_weeks + 1));
        Date timestampe = calendar.getTime();
        long time_l_sec = (long) (timestampe.getTime() * 0.001);
        Date date_end = new Date(time_l_sec);
        return date_end;
    }

    /**
     * Synchronized so that concurrent first callers create only one bus. Events are dispatched on
     * a cached thread pool, so subscribers run off the posting thread.
     */
    public static synchronized AsyncEventBus getEventBus() {
        if (eventBus == null) {
            eventBus = new AsyncEventBus(Executors.newCachedThreadPool((new ThreadFactoryBuilder()).setNameFormat("search-event-thread-%d").build()));
        }

        return eventBus;
    }

    /**
     * Newer bound of the window: time_now minus searched_weeks weeks, so week 0 starts at time_now
     * itself. It uses the same seconds scaling as getEnd.
     */
    private Date getStart() {
        Calendar calendar = Calendar.getInstance();
        long time_in_millis = time_now;
        calendar.setTimeInMillis(time_in_millis);
        calendar.add(Calendar.WEEK_OF_YEAR, -(searched_weeks));
        Date timestampe = calendar.getTime();
        long time_l_sec = (long) (timestampe.getTime() * 0.001);
        Date date_end = new Date(time_l_sec);
        return date_end;
    }

    private void handleDataAvailabe(boolean isMoreDataAvailable) {
        StashLog.verbose(TAG, "handleDataAvaialbe ");
        getEventBus().post(new DataAvailableEvent(isMoreDataAvailable));
        StashLog.verbose(TAG, "handleDataAvaialbe - setted");
    }

    /**
     * All three filtered-list posters drop results for an empty query, so init's empty-query load
     * posts no list events.
     */
    private void handleSetFilterlistChannels(ArrayList<Channel> filterlist, SearchParameters parameters) {
        StashLog.verbose(TAG, "handleSetFilterlistChannels");
        if (!parameters.getQuery().isEmpty()) {
            getEventBus().post(new ChannelsFilteredEvent(filterlist, parameters));
            StashLog.verbose(TAG, "handleSetFilterlistChannels - setted");
        }
    }

    private void handleSetFilterlistMessages(ArrayList<Message> filterlist, SearchParameters parameters) {
        StashLog.verbose(TAG, "handleSetFilterlistMessages");
        if (!parameters.getQuery().isEmpty()) {
            getEventBus().post(new MessagesFilteredEvent(filterlist, parameters));
            StashLog.verbose(TAG, "handleSetFilterlistMessages - setted");
        }
    }

    private void handleSetFilterlistUsers(ArrayList<User> filterlist, SearchParameters parameters) {
        StashLog.verbose(TAG, "handleSetFilterlistUsers");
        if (!parameters.getQuery().isEmpty()) {
            getEventBus().post(new UsersFilteredEvent(filterlist, parameters));
            StashLog.verbose(TAG, "handleSetFilterlistUsers - setted");
        } else
            StashLog.verbose(TAG, "query.isEmpty");
    }

    /**
     * Carries the total held-message count taken after each filter pass.
     */
    private void handleSetSearchedMessagesCount(long count) {
        StashLog.verbose(TAG, "handleSetSearchedMessagesCount");
        getEventBus().post(new SearchedMessagesCountEvent(count));
        StashLog.verbose(TAG, "handleSetSearchedMessagesCount - setted");
    }

    // Binary search for the position at which to_check would be inserted into the sorted list
    private <T> int insertionIndexOf(T to_check, ArrayList<T> list, SearchManager.PairPredicate<? super T> pred) {
        // Returns the index of an element equal to to_check, or else the insertion point. For list
        // [1,3,5] and 4: mid 1 holds 3, so min becomes 2; mid 2 holds 5, so max becomes 1; the
        // loop ends and 2 is returned.
        int min = 0;
        for (int max = list.size() - 1; min <= max; ) {
            int mid = (min + max) / 2;
            T elem = list.get(mid);
            if (pred.isBefore(elem, to_check))
                min = mid + 1;
            else if (pred.isBefore(to_check, elem))
                max = mid - 1;
            else {
                min = mid;
                break;
            }
        }

        return min;
    }

    /**
     * Requests the selected company's channels. An empty response falls back to ChatManager's
     * channel array, and in both cases sorting happens on chatsExecutor.
     */
    private void loadAllChannelsFromServer() {
        CompanyRequest channels_request = new CompanyRequest(settings.getSelectedCompanyId());
        ApiRequests.requestChannels(channels_request, new ChannelCallbacks.ChannelListListener() {

            @Override
            public void onEmpty() {
                new ChannelsSortTask(ChatManager.INSTANCE.getChannelsArray()).executeOnExecutor(chatsExecutor);
            }

            @Override
            public void onLoaded(List<Channel> companyResponse) {
                new ChannelsSortTask((ArrayList<Channel>) companyResponse).executeOnExecutor(chatsExecutor);
            }
        });

    }

    /**
     * Reads every stored message on the calling thread; from_db true keeps processMessages from
     * writing these messages straight back to the database.
     */
    private void loadSearchMessagesFromDB(SearchParameters parameters) {
        MessageDatabase db_handler = new MessageDatabase(App.getAppContext());
        ArrayList<Message> db_messages = db_handler.getAllMessages();

        processMessages(db_messages, parameters, true);
    }

    /**
     * Searches one week window on the server. An empty result recurses into the next older window
     * from inside the callback: counts 0 to 16 each step one week back, and the 18th consecutive
     * empty window ends the search.
     */
    private void loadSearchMessagesFromServer(final SearchParameters parameters) {
        StashLog.debug(TAG, "loadSearchMessagesFromServer with query = %s", parameters.getQuery());
        TimeRangeRequest request = new TimeRangeRequest(getStart(), getEnd(), parameters.getEndTime(), parameters.getCategory());

        con.getReportApi().searchMessages(request, result -> {

            // Only this branch and the limit branch clear isMessagesUpdating; the recursive branch
            // keeps it set while the search continues.
            if (result.size() > 0) {
                processMessages(result, parameters, false);
                isMessagesUpdating = false;
                count_of_empty_weeks = 0;
            } else if (count_of_empty_weeks > 16) {
                StashLog.verbose(TAG, "Search Ended");
                isMoreDataAvailable = false;
                isMessagesUpdating = false;
            } else {
                StashLog.verbose(TAG, "New Search Started");
                searched_weeks++;
                count_of_empty_weeks++;
                loadSearchMessagesFromServer(parameters);
            }

            // Posted after every response, including each empty intermediate week.
            handleDataAvailabe(isMoreDataAvailable);
        }, error -> {
            isMessagesUpdating = false;
            searched_weeks--;
            setHandleMessageEndUpdating();
        });
    }

    /**
     * Appends unseen messages from to_process, visiting it from last to first, then filters a copy
     * of the whole held list. Each id lookup scans the full list.
     */
    private void processMessages(final ArrayList<Message> to_process, final SearchParameters parameters, final boolean from_db) {
        StashLog.verbose(TAG, "processMessages");
        messagesExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Message> to_save = new ArrayList<>();
                int size = to_process.size() - 1;
                int currently = -1;
                for (int x = size; x > currently; x--) {
                    Message message = to_process.get(x);

                    // The id check comes first, so messages already held are not decrypted again;
                    // messages rejected by decryptIfNeeded are neither held nor saved.
                    if (indexForMessage(message.getId()) == -1 && messageDataManager.decryptIfNeeded(message)) {
                        messages.add(message);
                        to_save.add(message);
                    }

                    StashLog.verbose(TAG, "Searchindex: " + x);
                }

                filterListMessages(new ArrayList<>(messages), parameters);

                // Only server results are stored, so messages just read from the database are not
                // written back.
                if (!from_db) {
                    MessageDatabase db_handler = new MessageDatabase(App.getAppContext());
                    db_handler.saveMessages(to_save);
                }

            }
        });
    }

    /**
     * Raw Comparator that casts both arguments to Channel and orders them by name through
     * NumericAwareComparator.
     */
    private class ChannelNameComparator implements Comparator {
        NumericAwareComparator collator;

        private ChannelNameComparator() {
            collator = new NumericAwareComparator();
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareChannels((Channel) lhs, (Channel) rhs);
        }

        public int compareChannels(Channel left, Channel right) {
            return collator.compare(left.getName(), right.getName());
        }
    }

    /**
     * Sorts the given list in place in doInBackground on chatsExecutor; onPostExecute then
     * replaces the manager's channels field with that list.
     */
    private class ChannelsSortTask extends AsyncTask<Void, Void, ArrayList<Channel>> {

        final ArrayList<Channel> channels;

        private ChannelsSortTask(ArrayList<Channel> channels) {
            this.channels = channels;
        }

        /**
         * Will be executed after {@link #sortChannels(Void...)} returns valid data
         *
         * @param channels Valid data
         */
        protected void applyChannels(ArrayList<Channel> channels) {
            SearchManager.this.channels = channels;
        }

        @Override
        protected ArrayList<Channel> doInBackground(Void... voids) {
            return sortChannels(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<Channel> channels) {
            applyChannels(channels);
        }

        protected ArrayList<Channel> sortChannels(Void... voids) {
            Collections.sort(channels, new ChannelNameComparator());
            // Cleared on the background thread once sorting finishes, before the list is applied.
            isChannelsUpdating = false;
            return channels;
        }
    }//end ChannelsSortTask

    /**
     * Like the other filtered-list events, it carries the parameters that produced the list, so
     * subscribers can match results to their query.
     */
    public class ChannelsFilteredEvent extends FilteredListEvent<Channel> {
        private ChannelsFilteredEvent(ArrayList<Channel> list, SearchParameters parameters) {
            super(list, parameters);
        }
    }

    /**
     * Base for count events; the value is readable only within this enum's scope.
     */
    public class CountEvent {
        long count;

        private CountEvent(long count) {
            this.count = count;
        }
    }

    /**
     * isAvailable turns false once the empty-week limit has ended the message search.
     */
    public class DataAvailableEvent extends BooleanEvent {
        private DataAvailableEvent(boolean value) {
            super(value);
        }
    }

    public class EndUpdatingEvent {
        private EndUpdatingEvent() {
        }
    }

    /**
     * Generic holder of a result list together with the parameters that produced it; the list
     * reference is stored as given.
     */
    public class FilteredListEvent<T> {
        ArrayList<T> items;
        SearchParameters parameters;

        private FilteredListEvent(ArrayList<T> list, SearchParameters parameters) {
            this.items = list;
            this.parameters = parameters;
        }

        public ArrayList<T> getItems() {
            return items;
        }

        public SearchParameters getParameters() {
            return parameters;
        }
    }

    public class MessageEndUpdatingEvent extends EndUpdatingEvent {
        public MessageEndUpdatingEvent() {
            super();
        }
    }

    public class MessageStartUpdatingEvent extends StartUpdatingEvent {
        public MessageStartUpdatingEvent() {
            super();
        }
    }

    public class MessagesFilteredEvent extends FilteredListEvent<Message> {
        private MessagesFilteredEvent(ArrayList<Message> list, SearchParameters parameters) {
            super(list, parameters);
        }
    }

    public class SearchedMessagesCountEvent extends CountEvent {
        private SearchedMessagesCountEvent(long count) {
            super(count);
        }
    }

    public class StartUpdatingEvent {
        private StartUpdatingEvent() {
        }
    }

    public class UsersFilteredEvent extends FilteredListEvent<User> {
        private UsersFilteredEvent(ArrayList<User> list, SearchParameters parameters) {
            super(list, parameters);
        }
    }

    /**
     * Ordering test for insertionIndexOf: isBefore(a, b) must be true exactly when a sorts before
     * b.
     */
    interface PairPredicate<T> {
        boolean isBefore(T t1, T t2);
    }


    /**
     * Holds one flag; the accessor is named isAvailable because DataAvailableEvent is its only
     * subclass here.
     */
    public class BooleanEvent {
        boolean value;

        private BooleanEvent(boolean value) {
            this.value = value;
        }

        public boolean isAvailable() {
            return value;
        }
    }

    /**
     * Empties only the held messages; the window offset, counters and flags stay as they are, so
     * later loads continue from the current week.
     */
    public void clear() {
        messages.clear();
    }

    /**
     * Resets the empty-week counter and the availability flag, filters the held messages, then
     * filters users (members of the selected chat, or all users) and finally channels.
     */
    public void doSearch(SearchParameters parameters) {
        StashLog.debug(TAG, "doSearch");

        count_of_empty_weeks = 0;
        isMoreDataAvailable = true;

        filterListMessages(new ArrayList<>(messages), parameters);

        // With a chat selected, users come from the member ids of the channel or conversation.
        // When none of them are known locally, the members are fetched and filtered in a callback
        // that posts later.
        if (parameters.getCategory() != null && parameters.getEndTime() > 0) {
            if (parameters.getCategory() == RecipientType.Channel) {
                Channel channel = chatDataManager.getChannel(parameters.getEndTime());
                if (channel != null) {
                    ArrayList<User> users = UserManager.INSTANCE.getUsersFromArray(channel.getUserIds());
                    if (users.size() > 0) {
                        filterListUsers(users, parameters);
                    } else {
                        ChannelLookupRequest channel_request = new ChannelLookupRequest(parameters.getEndTime());
                        ApiRequests.getMembers(channel_request, new ChannelCallbacks.UserListListener() {

                            @Override
                            public void onEmpty() {
                            }

                            @Override
                            public void onLoaded(List<User> result) {
                                filterListUsers((ArrayList<User>) result, parameters);
                            }
                        });
                    }
                }
            } else {
                Conversation conversation = chatDataManager.getConversation(parameters.getEndTime());
                if (conversation != null) {
                    ArrayList<User> users = UserManager.INSTANCE.getUsersFromArray(conversation.getUserIds());
                    if (users.size() > 0) {
                        filterListUsers(users, parameters);
                    } else {
                        ConversationRefRequest conversation_request = new ConversationRefRequest(parameters.getEndTime());

                        // Passes null as the error callback, so a failed lookup produces no user
                        // event.
                        con.getGroupApi().getConversation(conversation_request,
                                (loadedConversation, members) -> filterListUsers(members, parameters), null);
                    }
                }
            }
        } else if (UserManager.INSTANCE.getUserGroups().size() > 0) {
            // Without a chat selection, all known users are searched, but only when at least one
            // user group exists.
            filterListUsers(UserManager.INSTANCE.getUsersArray(), parameters);
        }

        // Uses whatever channel list is current, which stays empty until the sort task has applied
        // its result.
        filterListChannels(channels, parameters);
    }

    /**
     * Returns a new list so callers cannot change the held one; the Message objects themselves are
     * shared.
     */
    public ArrayList<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * Linear scan that skips null entries; returns -1 when no held message has this id.
     */
    public int indexForMessage(long messageId) {
        for (int x = 0; x < messages.size(); x++) {
            Message message = messages.get(x);
            if (message != null && message.getId() == messageId)
                return x;
        }
        return -1;
    }

    /**
     * Ensures the bus exists, then on AsyncTask's shared pool loads stored messages, the first
     * server window and the channels. This server load bypasses loadMoreMessages, so the updating
     * flag stays false and no start event is posted.
     */
    public void init() {
        eventBus = getEventBus();

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The empty query lets messages be loaded and counted, but the filtered-list
                // events are suppressed.
                final SearchParameters parameters = new SearchParameters("", 0, 0, null, null, null);
                loadSearchMessagesFromDB(parameters);
                loadSearchMessagesFromServer(parameters);
                loadAllChannelsFromServer();
            }
        });
    }

    /**
     * Runs only when no load is in progress and the search has not ended. It moves the window one
     * week further back before loading, so after init's week 0 the first call searches week 1.
     */
    public void loadMoreMessages(SearchParameters parameters) {
        StashLog.debug(TAG, "loadMoreMessages");

        if (!isMessagesUpdating && isMoreDataAvailable) {
            isMessagesUpdating = true;
            setHandleMessageStartUpdating();

            searched_weeks++;
            loadSearchMessagesFromServer(parameters);
        }
    }

    private void setHandleMessageEndUpdating() {
        StashLog.verbose(TAG, "setHandleMessageEndUpdating ");
        getEventBus().post(new MessageEndUpdatingEvent());
        StashLog.verbose(TAG, "setHandleMessageEndUpdating - setted");
    }

    private void setHandleMessageStartUpdating() {
        StashLog.verbose(TAG, "setHandleMessageStartUpdating");
        getEventBus().post(new MessageStartUpdatingEvent());
        StashLog.verbose(TAG, "setHandleMessageStartUpdating - setted");
    }

}
