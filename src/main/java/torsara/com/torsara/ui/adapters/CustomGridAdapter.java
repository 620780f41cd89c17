/*
 * Shows chat image attachments in a grid and opens the tapped one full screen. getView binds each
 * recycled cell: an image from one's own message loads from the message text, and any other is
 * read from the app cache file "image" plus its attachment id, or fetched through QBContent when
 * that file is absent. The cell's ImageView tag holds the cache path it currently expects, so a
 * late download only draws into a cell that still waits for it. Once a file is cached the message
 * text is rewritten to its file URI, which the click handler passes to BigScreenActivity.
 */
package torsara.com.torsara.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.content.result.QBFileResult;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.framework.models.ChatMessage;
import torsara.com.torsara.ui.activities.BigScreenActivity;

public class CustomGridAdapter extends BaseAdapter {
    private ArrayList<ChatMessage> chatMessages;
    private Context context;
    /**
     * Shared across calls and overwritten by every getView, so code that runs later must capture
     * its own ImageView reference rather than read this field.
     */
    private ViewHolderItem viewHolder;
    
    public static class ViewHolderItem {
        ImageView pic;
    }

    public CustomGridAdapter(Context context, ArrayList<ChatMessage> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;

    }
    
    @Override
    public int getCount() {
        // A null list yields zero cells, so getItem is never reached for it.
        return chatMessages == null ? 0 : chatMessages.size();
    }
    
    @Override
    public ChatMessage getItem(int position) {
        return chatMessages.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_image, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
            // Clearing the old picture keeps a recycled cell from showing the previous item while
            // the new one loads.
            viewHolder.pic.setImageResource(0);
            // A download still running for the item this view showed before must not land here.
            viewHolder.pic.setTag(null);
        }
        
        final ChatMessage currentItem = getItem(position);
        
        if (currentItem.isMine()) {
            // For one's own messages the text itself is taken as the image URL.
            new ImageLoaderUtils().loadImageWithUrlVerify(currentItem.getText(), viewHolder.pic);
        } else {
            File outputDir = TorsaraApplication.getContext().getCacheDir();
            // The name is keyed only by attachment id, e.g. id 42 gives cacheDir/image42, so every
            // binding of the same attachment maps to the same file.
            final File imageFile = new File(outputDir, "image" + currentItem.getAttachmentId());
            
            if (imageFile.exists()) {
                // The message text is rewritten to the local file URI, so the click handler passes
                // the cached path on. A download of this file still running shows here when done.
                viewHolder.pic.setTag(imageFile.getPath());
                currentItem.setText("file://" + imageFile.getPath());
                new ImageLoaderUtils().loadImageWithUrlVerify("file://" + imageFile.getPath(), viewHolder.pic);                
            } else {
                try {
                    // The empty file marks the download as started, so a later binding of this
                    // item takes the branch above instead of fetching again; a failure to create
                    // it is only logged.
                    imageFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                viewHolder.pic.setImageResource(0);
                viewHolder.pic.setTag(imageFile.getPath());
                // keep the view bound to this item; the shared holder field may point elsewhere when the download ends
                final ImageView pic = viewHolder.pic;
                
                // The callback arrives later, when this cell may already show another item.
                QBContent.getFile(currentItem.getAttachmentId().intValue(), new QBCallbackImpl() {
                    @Override
                    public void onComplete(final Result result) {
                        // On failure the empty cache file is removed, and the view stays blank
                        // until it is bound again, which downloads again.
                        if (result.isSuccess()) {
                            QBFileResult fileResult = (QBFileResult) result;
                            QBFile file = fileResult.getFile();
                            
                            String fileURL = file.getPublicUrl();
                            
                            new ImageLoaderUtils().loadImage(fileURL, new TAction<Bitmap>() {
                                @Override
                                public void execute(Bitmap bitmap) {
                                    // Draws only if the view still expects this file; a cell
                                    // rebound meanwhile has another tag or null, and the bitmap is
                                    // then only cached.
                                    if (imageFile.getPath().equals(pic.getTag())) {
                                        pic.setImageBitmap(bitmap);
                                    }
                                    // Updated even when the cell has moved on, so any later click
                                    // on this item passes the cached file.
                                    currentItem.setText("file://" + imageFile.getPath());
                                    
                                    FileOutputStream fos = null;
                                    try {
                                        fos = new FileOutputStream(imageFile);
                                        // PNG is lossless and ignores the quality argument; this
                                        // overwrites the empty placeholder file.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Closing in finally releases the stream even when
                                        // compress throws.
                                        if (fos != null) {
                                            try {
                                                fos.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            imageFile.delete();
                        }
                    };
                });
            }
        }
        
        // Set again on each bind so the listener captures this cell's item; the text is read at
        // click time, so it is the file URI once cached.
        viewHolder.pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("image_path_extra", currentItem.getText());
                intent.putExtra("image_attachment_id", currentItem.getAttachmentId());
                // The cast requires the adapter to be built with an Activity context.
                BigScreenActivity.start((Activity) context, BigScreenActivity.class, intent);
            }
        });
        
        return convertView;
    }
}
