/*
 * Groups listener interfaces for channel loads; each one pairs an onLoaded carrying the loaded
 * channels, users or files with an argument-free onEmpty. Extending BaseCallbacks also makes
 * BaseStateListener reachable through this class, so one import covers both state and result
 * listeners.
 */
package de.weldetia.stashcat.interfaces.callbacks;

import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.user.User;

import java.util.List;

public class ChannelCallbacks extends BaseCallbacks {

    public interface ChannelListListener {
        void onLoaded(List<Channel> channels);

        void onEmpty();
    }

    public interface ChannelCreateListener {
        void onLoaded(Channel deletedChannel);

        void onEmpty();
    }

    public interface ChannelsMembersListener {
        /**
         * Channels and users are delivered together in a single call rather than through two
         * listeners.
         */
        void onLoaded(List<Channel> channels, List<User> users);

        void onEmpty();
    }

    public interface ChannelMembersListener {
        /**
         * A single channel arrives together with its user list.
         */
        void onLoaded(Channel channel, List<User> users);

        void onEmpty();
    }

    public interface FileListListener {
        void onLoaded(List<File> files);

        void onEmpty();
    }

    public interface MemberListListener {
        void onLoaded(List<User> users);

        void onEmpty();
    }

    public interface ChannelUpdateListener {
        void onLoaded(Channel updatedChannel);

        void onEmpty();
    }

    public interface ChannelOpenListener {
        void onLoaded(Channel channel);

        void onEmpty();
    }

    public interface ChannelRemoveListener {
        void onLoaded(Channel channel);

        void onEmpty();
    }

    public interface ChannelAddListener {
        void onLoaded(Channel channel);

        void onEmpty();
    }

    /**
     * This is a separate type from UserCallbacks.UserListListener, which delivers Group objects
     * instead of users.
     */
    public interface UserListListener {
        void onLoaded(List<User> users);

        void onEmpty();
    }
}
