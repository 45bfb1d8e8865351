package fr.elnobex.naturapass.bean;

/**
 * A pending request to join a group: the user who asked and the group asked for. It is an entry
 * row (type 1) of the invitations list.
 */
public class GroupValidation implements Item {
    public String userId;
    public String userFullname;
    public String userTag;
    public String userPhoto;

    public String groupId;
    public int groupAccess;
    public String groupName;
    public String groupTag;
    public String groupDesc;
    public int groupNbSubscribers;
    public String groupPhoto;
    public int groupNbAdmins;
    public int groupNbPending;

    @Override
    public int getItemType() {
        // Fixed at 1, so a join request is always laid out as an entry, never as a section header.
        return 1;
    }
}
