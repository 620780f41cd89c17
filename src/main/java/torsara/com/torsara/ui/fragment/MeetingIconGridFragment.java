/*
 * Builds one page of selectable meeting icons from a list of image URLs. init must be called
 * before the view is created to supply the list and the row count. Each of numberOfRows passes
 * puts three consecutive items into line_0, line_1 and line_2, one in each. Selection is shared
 * through static state in MeetingIconListAdapter: an icon whose URL matches the stored string is
 * drawn with a check overlay, and clicks toggle that overlay and update the stored frame and URL.
 */
package torsara.com.torsara.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.utils.DpUtils;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.ui.adapters.MeetingIconListAdapter;

public class MeetingIconGridFragment extends Fragment{

	private List data = new ArrayList();
	private int position = 0;
	private int numberOfRows = 0;
	
	/**
	 * Returns this so it can be chained straight after the constructor.
	 */
	public MeetingIconGridFragment init(List data, int position, int numberOfRows)
	{
		this.data = data;
		this.position = position;
		this.numberOfRows = numberOfRows;
		return this; 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		 ViewGroup rootView = (ViewGroup) inflater.inflate(
		            R.layout.fragment_meeting_icons, container, false);
		 
		 LinearLayout rootLL = (LinearLayout) rootView.findViewById(R.id.icon_grid_linear_layout);
		 
		 // Icons are built only when the layout has this container; the container itself is not
		 // filled directly.
		 if(rootLL != null){

			 MeetingIconListAdapter adapter = new MeetingIconListAdapter(rootView.getContext(),data);
			 buildView(rootView, adapter);
		 }
		
		 return rootView;
	}
	
	public void buildView(View rootView, MeetingIconListAdapter adapter)
	{
		RLog.d("PAPAPAPA", "----- ====== -----" + rootView.getHeight());
		
		for (int i=0;i<numberOfRows;i++) {
			// Pass i covers items 3i to 3i+2. With numberOfRows 2, items 0 and 3 go to line_0, 1
			// and 4 to line_1, and 2 and 5 to line_2.
			loadIconsToRow(rootView, adapter, i * 3);
		}
	}


	private void loadIconsToRow(View rootView, MeetingIconListAdapter adapter, final int offset)
	{
		LinearLayout iconsRow1 = (LinearLayout) rootView.findViewById(R.id.line_0);
		LinearLayout iconsRow2 = (LinearLayout) rootView.findViewById(R.id.line_1);
		LinearLayout iconsRow3 = (LinearLayout) rootView.findViewById(R.id.line_2);

		
		// loading 3 icons, one into each line
		loadImage(iconsRow1, rootView, 0+offset, adapter);
		loadImage(iconsRow2, rootView, 1+offset, adapter);
		loadImage(iconsRow3, rootView, 2+offset, adapter);
	}
	
	
	private void loadImage(LinearLayout linearLayout, View rootView, int i, MeetingIconListAdapter adapter)
	{
		FrameLayout frameLayout = new FrameLayout(rootView.getContext());
		// Zero height with weight 1 lets the weight decide the height, so frames in one line share
		// the space equally; the 8 dp margin is converted to pixels for the device.
		frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		int margin = DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 8);
		((LinearLayout.LayoutParams) frameLayout.getLayoutParams()).setMargins(margin, margin, margin, margin);
		
		final ImageView iv = new ImageView(rootView.getContext());
		iv.setTag("iv");
		iv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((FrameLayout.LayoutParams) iv.getLayoutParams()).gravity = Gravity.CENTER;

		// An index past the list still adds an empty frame, with no image or click handler, so the
		// slots stay aligned.
		if (i<adapter.getCount()){
			final String url = adapter.getItem(i);
			new ImageLoaderUtils().loadImageWithUrlVerify(url, iv);
			frameLayout.addView(iv);

			// Matching the stored URL redraws the selection when the page is rebuilt; the static
			// string must not be null here.
			if (MeetingIconListAdapter.currentSelectedString.equals(url)){
				frameLayout.setTag(Boolean.valueOf(true));
				setSelected(frameLayout,rootView,iv);
				MeetingIconListAdapter.setCurrentSelected(frameLayout);
			} else {
				frameLayout.setTag(Boolean.valueOf(false));
			}
			
			frameLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					// The tag holds the selection state. Tapping a selected icon removes the "iv2"
					// check overlay and clears the tag and the chosen url; tapping an unselected one
					// adds the overlay and records this frame and url as current.
					if(frameLayout.getTag() instanceof Boolean){
						
						Boolean isSelected = (Boolean) frameLayout.getTag(); 
						
						if(isSelected == true){
							frameLayout.removeView(frameLayout.findViewWithTag("iv2"));
							frameLayout.setTag(Boolean.valueOf(false));
							MeetingIconListAdapter.setCurrentSelectedString("");
						} else{
							setSelected(frameLayout,rootView,iv);
							MeetingIconListAdapter.setCurrentSelected(frameLayout);
							MeetingIconListAdapter.setCurrentSelectedString(url);
						}
					}
				}
			});
		}
		linearLayout.addView(frameLayout);
	}
	
	/**
	 * Lays a full-size, centred check image over the icon and marks the frame selected; the "iv2"
	 * tag is how the click handler finds the overlay to remove it.
	 */
	private void setSelected(FrameLayout frameLayout, View rootView, ImageView iv){
		
		final ImageView iv2 = new ImageView(rootView.getContext());
		iv2.setTag("iv2");
		iv2.setImageResource(R.drawable.icon_checked);
		iv2.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((FrameLayout.LayoutParams) iv2.getLayoutParams()).gravity = Gravity.CENTER;

		frameLayout.addView(iv2);
		frameLayout.setTag(Boolean.valueOf(true));

	}
}
