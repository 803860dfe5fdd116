/*
 * Listeners for Group results, one taking a list of groups and one a single group, each with an
 * argument-free onEmpty.
 */
package de.weldetia.stashcat.interfaces.callbacks;

import de.weldetia.stashcat_api.model.user.Group;

import java.util.List;

public class UserCallbacks extends BaseCallbacks {

    public interface UserListListener {
        void onLoaded(List<Group> group);

        void onEmpty();
    }

    public interface UserListener {
        void onLoaded(Group group);

        void onEmpty();
    }
}
