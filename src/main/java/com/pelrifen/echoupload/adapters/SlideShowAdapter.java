/*
 * Pages through the active lesson's slides with one fragment per slide. Slides that have an
 * activity or a media URL get a WebViewFragment built with the access token, slide ID, lesson ID
 * and position; all others get an ImageViewFragment.
 */
package com.pelrifen.echoupload.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.fragments.ImageViewFragment;
import com.pelrifen.echoupload.fragments.WebViewFragment;
import com.pelrifen.echoupload.model.db.RushLesson;
import com.pelrifen.echoupload.model.db.RushSlide;

public class SlideShowAdapter extends FragmentStatePagerAdapter {

    private RushLesson _activeLesson;

    public SlideShowAdapter(FragmentManager fm, RushLesson activeLesson) {
        super(fm);
        _activeLesson = activeLesson;
    }

    @Override
    public Fragment getItem(int position) {

        RushSlide curSlide = _activeLesson.slideDeck.slides.get(position);
        if(curSlide.activityId != null || curSlide.embedlyUrl != null) {
            return WebViewFragment.newInstance(ApplicationContext.getAccessToken(),curSlide.getId(),_activeLesson.getId(),position);
        }
        else {
            return ImageViewFragment.newInstance(curSlide.getId(),position);
        }
    }

    /**
     * Returns the fragment the pager holds for a position; instantiateItem creates it through
     * getItem if it does not exist yet.
     */
    public Fragment getFragment(int position) {
        return (Fragment)instantiateItem(null,position);
    }

    @Override
    public int getCount() {
        return _activeLesson.slideDeck.slides.size();
    }

}
