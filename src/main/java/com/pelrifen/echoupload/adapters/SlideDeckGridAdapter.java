/*
 * Fills a grid with one cell per slide in the active lesson's slide deck, showing the slide
 * number, a thumbnail, a badge for hidden slides and, for students, bookmark and note badges. The
 * thumbnail depends on the slide's visibility and the user's role. Activity and media slides get a
 * bundled icon, image slides load a remote image through Glide after the URL is mapped by
 * CloudFrontManager, and other slides get a blank slide. Tapping a cell opens SlideViewActivity at
 * that index. A long press toggles visibility for instructors or toggles the bookmark for
 * students: the owner activity's wait dialog is shown, a network task is submitted, and that
 * task's Handler asks the owner activity to refresh the grid.
 */
package com.pelrifen.echoupload.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.R;
import com.pelrifen.echoupload.SlideDeckGridActivity;
import com.pelrifen.echoupload.SlideViewActivity;
import com.pelrifen.echoupload.model.db.RushBookmark;
import com.pelrifen.echoupload.model.db.RushImage;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushSlide;
import com.pelrifen.echoupload.networking.CloudFrontManager;
import com.pelrifen.echoupload.networking.alp.CreateBookmarkForLesson;
import com.pelrifen.echoupload.networking.alp.DeleteBookmarkForLesson;
import com.pelrifen.echoupload.networking.alp.SetSlideVisibility;
import com.pelrifen.echoupload.utils.Analytics;

import java.util.Collections;

public class SlideDeckGridAdapter extends RecyclerView.Adapter<SlideDeckGridAdapter.SlideDeckViewView>{

    private Context _appContext;
    /**
     * The owner activity shows the wait dialog before each change and is asked to refresh the grid
     * when a change completes.
     */
    private SlideDeckGridActivity _myOwnerActivity;
    /**
     * Maps stored image URLs to the URLs that Glide actually loads.
     */
    private CloudFrontManager _myUrlManager;
    /**
     * Supplies both the slide list that the grid indexes and the bookmarks that are checked for
     * student badges.
     */
    private RushLesson _activeLesson;
    private String _lessonId;
    private String _sectionId;

    class SlideDeckViewView extends RecyclerView.ViewHolder{
        ImageView slideImage;
        TextView slideNumber;
        ImageView slideVisibility;
        ImageView slideNote;
        ProgressBar slideProgressBar;
        ImageView slideBookmark;

        public SlideDeckViewView(View itemView) {
            super(itemView);
            this.slideImage = (ImageView) itemView.findViewById(R.id.list_slidedeck_slide_image);
            this.slideNumber = (TextView) itemView.findViewById(R.id.list_slidedeck_slide_number);
            this.slideVisibility = (ImageView) itemView.findViewById(R.id.list_slidedeck_slide_visibility);
            this.slideNote = (ImageView) itemView.findViewById(R.id.list_slidedeck_slide_note);
            this.slideProgressBar = (ProgressBar) itemView.findViewById(R.id.list_slidedeck_progress);
            this.slideBookmark = (ImageView) itemView.findViewById(R.id.list_slidedeck_slide_bookmark);
        }
    }

    /**
     * The context is used for resources, for starting activities and for network tasks. The lesson
     * and section IDs are passed on to the slide view, and the lesson ID is also used for bookmark
     * creation.
     */
    public SlideDeckGridAdapter(Context context, CloudFrontManager urlManager, SlideDeckGridActivity viewContext, RushLesson activeLesson, String sectionId, String lessonId){
        this._myOwnerActivity = viewContext;
        this._appContext = context;
        this._activeLesson = activeLesson;
        this._lessonId = lessonId;
        this._sectionId = sectionId;
        this._myUrlManager = urlManager;
    }

    @Override
    public SlideDeckViewView onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_slidedeck_slide, null);
        return new SlideDeckViewView(itemView);
    }

    @Override
    public void onBindViewHolder(final SlideDeckViewView holder, final int pos) {
        // pos indexes the slide list directly; getItemCount returns the size of the same list, so
        // every bound position is in range.
        final RushSlide mySlide = _activeLesson.slideDeck.slides.get(pos);
        // The displayed number is one-based; for example, position 0 shows "1".
        holder.slideNumber.setText(String.valueOf(pos + 1));
        // These views are reset on every bind because holders are recycled. The progress bar stays
        // visible until one of the branches below hides it.
        holder.slideVisibility.setVisibility(View.GONE);
        holder.slideProgressBar.setVisibility(View.VISIBLE);

        // Empty means the slide has no bookmark. A student's long press then creates a bookmark; a
        // non-empty ID means the existing bookmark is deleted.
        String clickBookmark = "";

        // Instructors see the real thumbnail even for hidden slides; everyone else gets the
        // hidden-slide thumbnail from the last else branch.
        if(mySlide.isVisible || ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor) ) {

            if (mySlide.activityId != null || mySlide.embedlyUrl != null) {

                int iconToLoad;
                // embedlyUrl is checked first, so a slide with both a media URL and an activity
                // gets the media icon. Activity icons are chosen by a case-insensitive substring
                // of thumbnailUrl; for example ".../IQ.PNG" selects the iq icon. Any name that
                // matches none of the listed substrings falls back to the mc icon.
                if (mySlide.embedlyUrl != null){
                    iconToLoad = R.drawable.activity_slide_media;
                }
                else if (mySlide.activityId != null && mySlide.thumbnailUrl.toLowerCase().contains("mc.png")){
                    iconToLoad = R.drawable.ec_thumb_mc_4x3;
                }
                else if (mySlide.activityId != null && mySlide.thumbnailUrl.toLowerCase().contains("iq.png")){
                    iconToLoad = R.drawable.ec_thumb_iq_4x3;
                }
                else if (mySlide.activityId != null && mySlide.thumbnailUrl.toLowerCase().contains("ol.png")){
                    iconToLoad = R.drawable.ec_thumb_oc_4x3;
                }
                else if (mySlide.activityId != null && mySlide.thumbnailUrl.toLowerCase().contains("numerical.png")){
                    iconToLoad = R.drawable.ec_thumb_numerical_4x3;
                }
                else if (mySlide.activityId != null && mySlide.thumbnailUrl.toLowerCase().contains("shortanswer.png")){
                    iconToLoad = R.drawable.ec_thumb_shortanswer_4x3;
                }
                else {
                    iconToLoad = R.drawable.ec_thumb_mc_4x3;
                }

                RequestOptions options = new RequestOptions()
                        .dontAnimate()
                        .placeholder(R.drawable.blank_video);

                Glide.with(holder.slideImage.getContext())
                        .load(iconToLoad)
                        .apply(options)
                        .into(holder.slideImage);
                // The icon is a bundled drawable, so the progress bar is hidden at once instead of
                // waiting for a load callback.
                holder.slideProgressBar.setVisibility(View.GONE);
            }
            else if (mySlide.availableImages != null && mySlide.availableImages.size() > 0) {

                // Sorts the slide's own list in place by RushImage's natural ordering, so the list
                // the slide holds is reordered.
                Collections.sort(mySlide.availableImages);

                // Base width for the Glide request. Only screens in the extra-large size bucket
                // change it, to 450; small, normal, large and undefined sizes keep 350.
                int imageWidth = 350; //default to normal sized devices
                int i = _appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                switch(i) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        imageWidth = 450; //extra large devices get larger images
                        break;
                    default:
                        break;
                }

                try {
                    String imageSrc;
                    // With three or more images, the widest image narrower than 600 is used; for
                    // example, widths 320, 480 and 800 select the 480 image. If no width is below
                    // 600, imageSrc stays empty and the empty string is what gets mapped and
                    // loaded.
                    if(mySlide.availableImages.size() > 2) { //if we have more than 2

                        if (mySlide.availableImages.size() == 1) {
                            imageSrc =  mySlide.availableImages.get(0).url;
                        }
                        else { //take the widest image below the width limit
                            imageSrc = "";
                            int largestWidth = 0;
                            for (RushImage image : mySlide.availableImages) {
                                if (image.width > largestWidth && image.width < 600) { //check for max image bounds
                                    largestWidth = image.width;
                                    imageSrc = image.url;
                                }
                            }
                        }

                        // Copied to a final local so the anonymous listener can capture it.
                        final ProgressBar progressBar = holder.slideProgressBar;

                        // Width is fixed at imageWidth and height is left at the image's own size.
                        // The error drawable replaces the placeholder if the load fails.
                        RequestOptions options = new RequestOptions()
                        .dontAnimate()
                        .override(imageWidth, Target.SIZE_ORIGINAL)
                        .error(R.drawable.error_slide)
                        .placeholder(R.drawable.blank_video);

                        String Url = _myUrlManager.findCloudFrontUrl(imageSrc);

                        Glide
                            .with(holder.slideImage.getContext())
                            .load(Url)
                            .apply(options)
                            .listener(new RequestListener()
                            {
                                // Both callbacks hide the progress bar and return false, so Glide
                                // still puts the error drawable or the loaded image into the view
                                // itself.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    ApplicationContext.ApiLogger.logString("Error Loading ["+ model +"] into imageview: "+e.getMessage());
                                    progressBar.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(holder.slideImage);
                    } else { //loading 1 or 2 images

                        // With one or two images, the first image after sorting is used.
                        imageSrc = mySlide.availableImages.get(0).url;

                        final ProgressBar progressBar = holder.slideProgressBar;

                        RequestOptions options = new RequestOptions()
                        .dontAnimate()
                        .override(imageWidth, Target.SIZE_ORIGINAL)
                        .error(R.drawable.error_slide)
                        .placeholder(R.drawable.blank_video);

                        String Url = _myUrlManager.findCloudFrontUrl(imageSrc);

                        Glide
                            .with(holder.slideImage.getContext())
                            .load(Url)
                            .apply(options)
                            .listener(new RequestListener()
                            {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    ApplicationContext.ApiLogger.logString("Error Loading ["+ model +"] into imageview: "+e.getMessage());
                                    progressBar.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(holder.slideImage);
                    }
                } catch(Exception ex) {
                    // Any exception while choosing the image or setting up the request is logged
                    // with the slide's ID, and the cell is left as it was.
                    ApplicationContext.ApiLogger.logString("Error getting image resource for slide: "+mySlide.getId()+"\n"+ex.getMessage());
                }
            }
            else {
                // Visible slide with no activity, no media and no images: a bundled blank slide is
                // shown.
                RequestOptions options = new RequestOptions()
                        .dontAnimate()
                        .placeholder(R.drawable.blank_video);

                Glide.with(holder.slideImage.getContext())
                        .load(R.drawable.blank_slide)
                        .apply(options)
                        .into(holder.slideImage);
                holder.slideProgressBar.setVisibility(View.GONE);
            }

            // The hidden badge can only be shown here for an instructor, because non-instructors
            // never reach this branch for a hidden slide.
            if (mySlide.isVisible) {
                holder.slideVisibility.setVisibility(View.GONE);
            } else {
                holder.slideVisibility.setVisibility(View.VISIBLE);
            }

            // Content thumbnails get a white background, while the hidden thumbnail below gets a
            // gray one.
            holder.slideImage.setBackgroundColor(Color.WHITE);

        } else {

            RequestOptions options = new RequestOptions()
                    .dontAnimate()
                    .placeholder(R.drawable.blank_video);

            Glide.with(holder.slideImage.getContext())
                    .load(R.drawable.ec_thumb_hidden_4x3)
                    .apply(options)
                    .into(holder.slideImage);
            holder.slideImage.setBackgroundColor(Color.GRAY);
            holder.slideProgressBar.setVisibility(View.GONE);
        }

        // Tapping works for every role and opens the slide view at this position.
        holder.slideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSlideView(pos);
            }
        });
        // Both badges are reset on every bind; only the student bookmark scan below turns them
        // back on.
        holder.slideBookmark.setVisibility(View.GONE);
        holder.slideNote.setVisibility(View.GONE);

        //config bookmark and annotations
        holder.slideImage.setOnLongClickListener(null);

        // The role is checked when binding to choose which long-press action to attach, and
        // checked again inside each listener when it fires.
        if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
            holder.slideImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Instructor)) {
                        adjustSlideVisibility(mySlide);
                    }
                    return true;
                }
            });
        } else if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Student)) {
            // Scans every bookmark of the lesson and matches those of type "slide" whose slideNum
            // equals this zero-based position. An entry with isBookmark set shows the bookmark
            // badge and records its ID; an entry without it shows the note badge. If several
            // bookmark entries match, the last one's ID is kept.
            for(RushBookmark bm : _activeLesson.bookmarks)
            {
                if(bm.type != null)
                {
                    if (bm.type.equals("slide") && bm.slideBookmark.slideNum.equals(pos) && bm.isBookmark)
                    {
                        holder.slideBookmark.setVisibility(View.VISIBLE);
                        clickBookmark = bm.getId();
                    }
                    if (bm.type.equals("slide") && bm.slideBookmark.slideNum.equals(pos) && !bm.isBookmark)
                    {
                        holder.slideNote.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Final copy so the listener captures the bookmark ID found during this bind.
            final String clickBookmark_final = clickBookmark;
            holder.slideImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Student)) {
                        ApplicationContext.ApiLogger.logString("Adjusting Bookmark State button click");
                        adjustBookmarkState(mySlide, clickBookmark_final);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Created without an explicit Looper, so messages arrive on the thread that constructed the
     * adapter. The message content is ignored; any reply just triggers a grid refresh.
     */
    private final Handler bookmarkChangeHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage( Message message )
        {
            _myOwnerActivity.refreshGridData();
            return true;
        }
    });

    /**
     * Shows the wait dialog, logs the action and sends analytics, then submits either a create or
     * a delete task depending on whether this slide already has a bookmark ID. Either task reports
     * back through bookmarkChangeHandler.
     */
    private void adjustBookmarkState(RushSlide slide, String clickBookmark) {
        _myOwnerActivity.showWaitDialog();

        ApplicationContext.ApiLogger.logString("adjustBookmarkState called");
        Analytics.sendAnalyticData("interaction", "SlideDeckGrid", "adjustBookmarkState");

        if(clickBookmark.isEmpty()) //no bookmark currently set - make one
        {
            ApplicationContext.submitRunnableTask(new CreateBookmarkForLesson(_appContext,_lessonId,slide.getId(),0,bookmarkChangeHandler));
        }
        else
        {
            ApplicationContext.submitRunnableTask(new DeleteBookmarkForLesson(_appContext, clickBookmark, bookmarkChangeHandler));
        }
    }

    /**
     * Same pattern as bookmarkChangeHandler: any message from the visibility task refreshes the
     * grid in the owner activity.
     */
    private final Handler slideDeckVisibilityChangedHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage( Message message )
        {
            _myOwnerActivity.refreshGridData();
            return true;
        }
    });

    /**
     * Passes the whole slide object and the active lesson's own ID to the visibility task; the
     * result arrives through slideDeckVisibilityChangedHandler.
     */
    private void adjustSlideVisibility(RushSlide slide) {
        _myOwnerActivity.showWaitDialog();
        ApplicationContext.submitRunnableTask(new SetSlideVisibility(_appContext,_activeLesson.getId(),slide,slideDeckVisibilityChangedHandler));
    }


    /**
     * Passes the lesson and section IDs and the zero-based slide index, which is the grid
     * position, to the slide view.
     */
    private void launchSlideView(int slideIndex) {
        Intent slideViewIntent = new Intent(_appContext, SlideViewActivity.class);
        slideViewIntent.putExtra("LessonID", _lessonId);
        slideViewIntent.putExtra("SectionID", _sectionId);
        slideViewIntent.putExtra("SlideIndex", slideIndex);
        _appContext.startActivity(slideViewIntent);
    }

    @Override
    public int getItemCount() {
        return this._activeLesson.slideDeck.slides.size();
    }


}
