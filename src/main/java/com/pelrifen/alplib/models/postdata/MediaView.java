/*
 * Request body reporting media views for a user in a course section. Every constructor sets source
 * to "android". Each overload fills either the slide views or the video views, never both, so the
 * other array stays null.
 */
package com.pelrifen.alplib.models.postdata;

import com.pelrifen.alplib.models.SlideView;
import com.pelrifen.alplib.models.VideoView;

@SuppressWarnings("unused")
public class MediaView {
    public String userId;
    public String source;
    public String role;
    public String sectionId;
    public SlideView[] slideViews;
    public VideoView[] videoViews;

    public MediaView() {
        this.source = "android";
    }

    /**
     * Neither view array is set here.
     */
    public MediaView(String userId, String courseSectionId, String role) {
        this.userId = userId;
        this.source = "android";
        // The courseSectionId argument is stored under the sectionId field name.
        this.sectionId = courseSectionId;
        this.role = role;
    }

    public MediaView(String userId, String courseSectionId, String role, SlideView[] slideViews) {
        this.userId = userId;
        this.source = "android";
        this.sectionId = courseSectionId;
        this.role = role;
        this.slideViews = slideViews;
    }

    public MediaView(String userId, String courseSectionId, String role, VideoView[] videoViews) {
        this.userId = userId;
        this.source = "android";
        this.sectionId = courseSectionId;
        this.role = role;
        this.videoViews = videoViews;
    }
}
