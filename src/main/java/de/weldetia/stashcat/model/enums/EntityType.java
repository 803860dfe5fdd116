/*
 * Plain enum naming entity kinds; its constants carry no ids or labels.
 */
package de.weldetia.stashcat.model.enums;

public enum EntityType {
    NONE, CHANNEL, CONVERSATION, USER, GROUP, NOTIFICATION, COMPANY, FILE, SEEN
}
