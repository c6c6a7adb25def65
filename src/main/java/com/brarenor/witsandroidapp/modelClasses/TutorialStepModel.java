/*
 * Holds the text and two drawable ids of one tutorial page. With no argument constructor, each
 * page is built empty and filled through the setters.
 */
package com.brarenor.witsandroidapp.modelClasses;


/**
 * One page of the tutorial: its image and background are drawable resource ids.
 */
public class TutorialStepModel {
    private String title;
    private String description;
    /**
     * Boxed Integer, so an unset image or background reads as null rather than 0, and unboxing
     * that null into an int would throw.
     */
    private Integer imageTutorial;
    private Integer background;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Integer getImageTutorial() {
        return imageTutorial;
    }

    public Integer getBackground() {
        return background;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageTutorial(Integer imageTutorial) {
        this.imageTutorial = imageTutorial;
    }

    public void setBackground(Integer background) {
        this.background = background;
    }
}
