package de.weldetia.stashcat.transfer;

import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.registration.MessageEvent;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.f.ResultStatus;

/**
 * Payload shapes carried by transfers. The fields are package-private and have no setters, so only
 * code in this package can fill them.
 */
public interface TransferPayloads {
    /**
     * Holds the same data as GroupAndId, with the fields declared in the opposite order.
     */
    class IdAndGroup {
        long id;
        RecipientType group;

        public IdAndGroup(long id, RecipientType group) {
            this.id = id;
            this.group = group;
        }

        /**
         * Return the Id of the associated {@link RecipientType}
         *
         * @return the id
         */
        public long getId() {
            return id;
        }

        /**
         * Return the associated {@link RecipientType}
         *
         * @return the type
         */
        public RecipientType getGroup() {
            return group;
        }
    }

    /**
     * The empty payloads carry no data. Only their type tells them apart.
     */
    class EmptyPayloadOne {}

    class EmptyPayloadTwo {}

    class ReconnectedEvent {}

    class ConnectionLostEvent {}

    class ModelPayload {
        MessageEvent item;

        public ModelPayload(MessageEvent item) {
            this.item = item;
        }

        /**
         * The actual item of this payload
         *
         * @return the item
         */
        public MessageEvent getItem() {
            return item;
        }
    }

    /**
     * Holds the same data as IdAndGroup, with the fields declared in the opposite order.
     */
    class GroupAndId {
        RecipientType group;
        long id;

        public GroupAndId(RecipientType group, long id) {
            this.group = group;
            this.id = id;
        }

        /**
         * Return the Id of this group.
         *
         * @return id
         */
        public long getId() {
            return id;
        }

        /**
         * Return the associated {@link RecipientType}
         *
         * @return the type
         */
        public RecipientType getGroup() {
            return group;
        }
    }

    /**
     * A recipient type together with two ids.
     */
    class GroupWithIds {
        RecipientType group;
        long firstId;
        long secondId;

        public GroupWithIds(RecipientType group, long firstId, long secondId) {
            this.group = group;
            this.firstId = firstId;
            this.secondId = secondId;
        }

        /**
         * Return the associated {@link RecipientType}
         *
         * @return the associated type
         */
        public RecipientType getGroup() {
            return group;
        }

        /**
         * The first id to the appendant {@link RecipientType}
         *
         * @return the id
         */
        public long getFirstId() {
            return firstId;
        }

        /**
         * The second id to the appendant {@link RecipientType}
         *
         * @return the id
         */
        public long getSecondId() {
            return secondId;
        }
    }

    class MessagePayload {
        Message message;

        public MessagePayload(Message message) {
            this.message = message;
        }

        /**
         * The actual message of this payload
         *
         * @return the message
         */
        public Message getMessage() {
            return message;
        }
    }

    /**
     * Only file and payload have getters. The id and position are set in the constructor but
     * nothing here reads them.
     */
    class FileEntry {
        long id;
        File file;
        ResultStatus payload;
        long position;

        public FileEntry(long id, File file, ResultStatus payload, long position) {
            this.id = id;
            this.file = file;
            this.payload = payload;
            this.position = position;
        }

        public File getFile() {
            return file;
        }

        public ResultStatus getPayload() {
            return payload;
        }
    }
}
