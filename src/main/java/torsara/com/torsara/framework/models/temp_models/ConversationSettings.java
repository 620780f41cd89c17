package torsara.com.torsara.framework.models.temp_models;

/**
 * One row of the conversation settings list: the Meeting, MeetGroup or User it shows.
 */
public class ConversationSettings {

    private final Object object;

    public ConversationSettings(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
