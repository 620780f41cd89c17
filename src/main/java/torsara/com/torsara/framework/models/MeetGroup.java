/*
 * Holds a meeting group's name, creator, picture URL, dates and members. It joins member names or
 * phone numbers into comma-separated strings, matches search queries by name prefix and turns its
 * id into the chat id used for its conversation. Identity goes by id alone in equals and hashCode.
 */
package torsara.com.torsara.framework.models;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import torsara.com.torsara.framework.annotations.DBSyncableClass;
import torsara.com.torsara.framework.caches.abs.BaseCache;
import torsara.com.torsara.framework.interfaces.Filtarable;
import torsara.com.torsara.framework.models.abs.BaseModel;

@DBSyncableClass
public class MeetGroup extends BaseModel<MeetGroup> implements Filtarable {

    private String name;
    private User creator;
    private String picUrl;
    private Date creationDate;
    private Date lastChooseDate;

    private List<User> members;

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastChooseDate() {
        return lastChooseDate;
    }

    public void setLastChooseDate(Date lastChooseDate) {
        this.lastChooseDate = lastChooseDate;
    }

    public List<User> getMembers() {
        return members;
    }

    public void setMembers(List<User> members) {
        this.members = members;
    }

    /**
     * Joins member names with ", " or, for the server, with ","; the leading prefix is cut
     * afterwards. Example: members named A and B give "A, B", or "A,B" for the server; no members
     * give an empty string.
     */
    public String getGroupMembersString(boolean isServer) {

        String result = "";
        if (members != null && members.size() != 0) {
            //if group members list is not empty then String contains with names all friends from group
            result = "";
            String prefix = ", ";
            if (isServer) {
                prefix = ",";
            }
            for (User user : members) {
                result = result + prefix + user.getName();
            }

            if (!result.isEmpty()) {
                //delete first prefix
                result = result.substring(result.indexOf(prefix) + prefix.length());
            }
        }
        return result;

    }

    /**
     * Adds one slot per member with a non-empty server name, left empty when that member has no
     * phone; the substring keeps the leading comma. Example: a member with phone 111 and one
     * without give ",111,".
     */
    public String getGroupMembersNumbersString() {

        String result = "";
        if (members != null && members.size() != 0) {
            //if group members list is not empty then String contains phone numbers of group members
            result = "";
            String prefix = ",";
            for (User user : members) {
                if (user.getServerName() != null && !user.getServerName().isEmpty()) {
                    if (user.getPhone() != null && !user.getPhone().isEmpty()) {
                        result = result + prefix + user.getPhone();
                    } else {
                        result = result + prefix;
                    }
                }
            }

            if (!result.isEmpty()) {
                //cut from the first prefix
                result = result.substring(result.indexOf(prefix));
            }
        }
        return result;

    }

    @Override
    public BaseCache getInstanceOfCache() {
        return null;
    }

    @Override
    public boolean filter(String query) {
        // Case-insensitive prefix match; a group without a name never matches, and query must not
        // be null.
        return getName() != null && getName().toLowerCase().startsWith(query.toLowerCase());
    }

    @Override
    public int hashCode() {

        // Requires a non-null id, since it calls hashCode on getId().
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if (this == null && o == null) {
            return true;
        }

        if (o == null || !(o instanceof MeetGroup)) {
            return false;
        }

        MeetGroup other = (MeetGroup) o;
        // Equal ids make groups equal whatever their other fields; a null id on the other group
        // never matches.
        return other.getId() != null && other.getId().equals(this.getId());
    }

    /**
     * Reads the decimal id as a base-36 number, matching createMessageOnReceive's group rule; id
     * 35 gives 3×36+5 = 113.
     */
    public Long generateChatId() {
        return new java.math.BigInteger(String.valueOf(getId()), 36).longValue();
    }
}
