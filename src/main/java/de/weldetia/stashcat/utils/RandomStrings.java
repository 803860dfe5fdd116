package de.weldetia.stashcat.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.user.User;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the strings the app shows or stores: random device strings, user names, typing and
 * message previews.
 */
public class RandomStrings {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random string of letters and digits.
     */
    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return sb.toString();
    }

    /**
     * The key under which an entity with this id is kept in a map or bundle.
     */
    public static String fromId(long id) {
        return Long.toString(id);
    }

    public static String formatName(User user) {
        if (user == null) {
            return "";
        }
        return (user.getFirstName() + " " + user.getLastName()).trim();
    }

    /**
     * The name of a known user, else the "unknown" label.
     */
    public static String getUserName(long userId) {
        User user = UserManager.INSTANCE.getUser(userId);
        String name = formatName(user);
        if (name.isEmpty()) {
            Context context = App.getAppContext();
            return context != null ? context.getString(R.string.unknown) : "";
        }
        return name;
    }

    public static String formatString(String userName, int resId, Context context) {
        return context.getString(resId, userName);
    }

    /**
     * Marks every occurrence of the query in the text bold, ignoring case.
     */
    public static CharSequence highlight(String text, String query) {
        if (text == null) {
            return "";
        }
        SpannableString result = new SpannableString(text);
        if (query == null || query.isEmpty()) {
            return result;
        }
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        int index = lowerText.indexOf(lowerQuery);
        while (index >= 0 && lowerQuery.length() > 0) {
            result.setSpan(new StyleSpan(Typeface.BOLD), index, index + lowerQuery.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = lowerText.indexOf(lowerQuery, index + lowerQuery.length());
        }
        return result;
    }

    /**
     * "A is typing" or "A, B are typing" for the users in the map (user id to the time they were
     * last heard); null when nobody is typing.
     */
    public static String buildTypingText(Context context, Map<Long, Long> typingUsers) {
        if (context == null || typingUsers == null || typingUsers.isEmpty()) {
            return null;
        }
        StringBuilder names = new StringBuilder();
        for (Long userId : typingUsers.keySet()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(getUserName(userId));
        }
        return typingUsers.size() == 1 ? context.getString(R.string.is_typing, names.toString())
                : context.getString(R.string.are_typing, names.toString());
    }

    /**
     * The names of the attached files, separated by commas.
     */
    public static String joinFileNames(ArrayList<File> files, boolean hasLocation) {
        StringBuilder names = new StringBuilder();
        if (files != null) {
            for (File file : files) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(file.getName());
            }
        }
        return names.toString();
    }

    /**
     * What a message without text carries: its location, or the number of its files.
     */
    public static String formatFileSummary(Context context, ArrayList<File> files, boolean hasLocation) {
        if (hasLocation) {
            return context.getString(R.string.location);
        }
        int count = files != null ? files.size() : 0;
        if (count == 0) {
            return "";
        }
        return context.getResources().getQuantityString(R.plurals.attachment_count, count, count);
    }

    /**
     * The preview of a chat's last message; in chats with several members it starts with the
     * sender's name in bold.
     */
    public static SpannableStringBuilder formatLastMessage(Context context, Message message, boolean multipleUsers) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (message == null) {
            return sb;
        }
        String text = message.getText();
        if (text == null || text.isEmpty()) {
            text = joinFileNames(message.getFiles(), false);
            if (text.isEmpty()) {
                text = formatFileSummary(context, message.getFiles(),
                        message.getLocation() != null && message.getLocation().isValid());
            }
        }
        // a chat without messages has an empty placeholder as its last message: no sender either
        if (multipleUsers && !text.isEmpty()) {
            String sender = getUserName(message.getSenderId()) + ": ";
            sb.append(sender);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sender.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        sb.append(text);
        return sb;
    }
}
