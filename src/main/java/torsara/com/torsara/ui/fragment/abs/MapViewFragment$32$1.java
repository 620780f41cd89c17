package torsara.com.torsara.ui.fragment.abs;

import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.models.Meeting;

class MapViewFragment$32$1 implements TAction<Meeting> {
   final MapViewFragment$32 this$1;

   MapViewFragment$32$1(MapViewFragment$32 outer) {
      this.this$1 = outer;
   }

   /**
    * Stores the fetched meeting first, then posts the marker refresh, so the redraw sees the new
    * meeting.
    */
   public void execute(Meeting meeting) {
      MeetingManager.INSTANCE.refreshCurrentMapMeet(meeting);
      this.this$1.this$0.getMainHandler().post(new MapViewFragment$32$1$1(this));
   }
}
