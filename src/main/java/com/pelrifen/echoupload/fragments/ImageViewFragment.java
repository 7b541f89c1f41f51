/*
 * Displays one slide as an image inside a SlideViewActivity. The slide record is looked up by id
 * in the local store. setNetworkImageResource picks one of its image URLs, passes it through the
 * activity's CloudFrontManager and loads it with Glide, falling back to bundled drawables when
 * there is no slide or no image. For students, a hidden-slide view replaces the image while the
 * slide is marked not visible; other roles always see the image. refreshActivity runs from
 * onCreateView. refreshSlideVisibility re-reads the store later and, for students, reloads only
 * when the visible flag changed or the slide first appears.
 */
package com.pelrifen.echoupload.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import co.uk.rushorm.core.RushSearch;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pelrifen.alplib.PrivateSDK;
import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.R;
import com.pelrifen.echoupload.SlideViewActivity;
import com.pelrifen.echoupload.model.db.RushImage;
import com.pelrifen.echoupload.model.db.RushSlide;
import com.pelrifen.echoupload.networking.CloudFrontManager;

import java.util.Collections;

public class ImageViewFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_SLIDE = "Slide";
    private static final String ARG_POSITION = "SlidePosition";

    private String _slideId;
    private RushSlide _slideData;
    private ImageView _currentImageView;
    private ImageView _hiddenImageView;
    private CloudFrontManager _myUrlManager;
    private ProgressBar _loadingProgress;

    private boolean isLoading = true;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ImageViewFragment.
     */
    public static ImageViewFragment newInstance(String slideId, int position) {
        ImageViewFragment fragment = new ImageViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SLIDE, slideId);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public ImageViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _slideId = getArguments().getString(ARG_SLIDE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_image_view, container, false);

        // The cast requires the host activity to be a SlideViewActivity; the URL manager is taken
        // from that activity, not created here.
        _myUrlManager = ((SlideViewActivity)getActivity())._myUrlManager;

        _currentImageView = (ImageView)view.findViewById(R.id.ivfragment_imageview);
        _hiddenImageView = (ImageView)view.findViewById(R.id.ivfragment_hidden);
        _loadingProgress = (ProgressBar) view.findViewById(R.id.ivfragment_progress);

        // findSingle gives null when no slide with this id is stored; refreshActivity then shows
        // the error drawable.
        _slideData = new RushSearch().whereId(_slideId).findSingle(RushSlide.class);

        refreshActivity(); // Sets the correct IV to visible, loads the slideData into it.

        return view;
    }

    public void refreshActivity() {
        if(_slideData != null) {
            // Visibility is set after setNetworkImageResource because that method ends by making
            // the current image visible, and a hidden slide must override that afterwards.
            if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Student)) {
                setNetworkImageResource();
                if (_slideData.isVisible) {
                    _hiddenImageView.setVisibility(View.GONE);
                } else {
                    _currentImageView.setVisibility(View.GONE);
                    _hiddenImageView.setVisibility(View.VISIBLE);
                }
            } else {
                // If current user is not Student, always show the current slide.
                _hiddenImageView.setVisibility(View.GONE);
                setNetworkImageResource();
            }
        } else {
            // Only the image changes here; both views keep their layout visibility.
            Glide.with(this).load(R.drawable.error_slide).into(_currentImageView);
        }
    }

    public void refreshSlideVisibility() {
        // Reloads only when the stored visible flag has flipped, or the slide has appeared in the
        // store. _slideData is replaced only in that case.
        RushSlide newSlideData = new RushSearch().whereId(_slideId).findSingle(RushSlide.class);
        if (ApplicationContext.AlpUserRole.equals(PrivateSDK.UserRole.Student)) {
            // Example: the stored flag is false and the store now says true, so the image reloads
            // and the hidden view is removed. If the store has no slide, a student's views are
            // left as they are.
            if (newSlideData != null && (_slideData == null || _slideData.isVisible != newSlideData.isVisible)) {
                _slideData = newSlideData;
                setNetworkImageResource();
                if (_slideData.isVisible) {
                    _hiddenImageView.setVisibility(View.GONE);
                }
                else {
                    _currentImageView.setVisibility(View.GONE);
                    _hiddenImageView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // If current user is not Student, always show the current slide.
            _hiddenImageView.setVisibility(View.GONE);
            setNetworkImageResource();
        }
    }

    /**
     * Chooses and loads the image for _slideData. Null data shows the error drawable and returns
     * before the image view is made visible. A null or empty image list shows the blank drawable,
     * one image is used directly, and with several the loop below chooses.
     */
    private void setNetworkImageResource() {
        if(_slideData == null) {
            Glide.with(this).load(R.drawable.error_slide).into(_currentImageView);
            return;
        }
        if(_slideData.availableImages != null) {
            // Sorts the stored list in place by RushImage's own ordering; the fallback below takes
            // the first element of that order.
            Collections.sort(_slideData.availableImages);
        }
        if(_slideData.availableImages == null || _slideData.availableImages.size() <= 0) {
            // No image request is made, so the spinner is hidden here instead of in the Glide
            // listener.
            _loadingProgress.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.blank_slide).into(_currentImageView);
        }
        else {
            // Starts empty so the isEmpty check below can detect that no width qualified.
            String uri = "";
            if(_slideData.availableImages.size() == 1) {
                uri = _slideData.availableImages.get(0).url;
            }
            else {
                // Picks the widest image narrower than 1000 px. For widths 480, 960 and 1440 it
                // picks 960. If every width is 1000 or more, the narrowest is used.
                int iSelectedWidth = 0;
                for(RushImage itm:_slideData.availableImages) {
                    if(itm.width > iSelectedWidth && itm.width < 1000) {
                        uri = itm.url;
                        iSelectedWidth = itm.width;
                    }
                }
                if(uri.isEmpty()) {
                    uri = _slideData.availableImages.get(0).url;
                }
            }

            // Get Width for Query
            DisplayMetrics displaymetrics = new DisplayMetrics();
            // Needs the fragment to be attached, since getActivity() is dereferenced here.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels;

            //Load image via Glide connector
            RequestOptions myOptions = new RequestOptions()
                    .dontAnimate()
                    .override(screenWidth, Target.SIZE_ORIGINAL)
                    .error(R.drawable.error_slide)
                    .placeholder(R.drawable.blank_video);
            uri = _myUrlManager.findCloudFrontUrl(uri);
            Glide.with(_currentImageView.getContext())
                    .load(uri)
                    .apply(myOptions)
                    .listener(new RequestListener() {
                        // Both callbacks hide the spinner and return false, so Glide still sets
                        // the error drawable or the loaded image on the view itself.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            ApplicationContext.ApiLogger.logString("Error Loading [" + model + "] into imageview: " + e.getMessage());
                            _loadingProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            _loadingProgress.setVisibility(View.GONE);
                            // isLoading becomes false only after a successful load; a failed load
                            // leaves it true.
                            isLoading = false;
                            return false;
                        }
                    }).into(_currentImageView);
        }

        // Reached on every path except the null-slide early return.
        _currentImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
