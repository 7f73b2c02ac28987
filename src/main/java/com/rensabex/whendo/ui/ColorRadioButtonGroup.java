package com.rensabex.whendo.ui;

import android.view.View;

import java.util.List;

/**
 * This class is used to group multiple {@link ColorRadioButton} together.
 * This results in only one {@link ColorRadioButton} being selected at a time.
 * <p>
 * This class consists of a List of buttons and can be initialised in two different ways.
 * The first way is passing a List of buttons to this class.
 * The second method consists of passing a List of buttons and a color to the group.
 */
public class ColorRadioButtonGroup {
    /**
     * Stays null if init receives a null list. add and findColorAndCheck dereference it, so they
     * require a non-null list to have been given.
     */
    private List<ColorRadioButton> mListButtons = null;
    private ColorRadioButton mCurrentChecked = null;

    /**
     * Constructs a new {@link ColorRadioButtonGroup} and initialises it with a given {@link List}
     * of buttons.
     *
     * @param buttons The {@link List} of all {@link ColorRadioButton} that should be part of this
     *                group.
     */
    public ColorRadioButtonGroup(List<ColorRadioButton> buttons) {
        // Initialise the class with the passed button list. The first checked button becomes
        // the current one.
        init(buttons, 0, false);
    }  //Constructor

    /**
     * Constructs a new {@link ColorRadioButtonGroup} and initialises it with a given {@link List}
     * of buttons and a color to look for.
     *
     * @param buttons The {@link List} of all {@link ColorRadioButton} that should be part of this
     *                group.
     * @param color   the color to look for. If this color is found within the {@link List}, then
     *                this will be checked.
     */
    public ColorRadioButtonGroup(List<ColorRadioButton> buttons, int color) {
        // Initialise the class with the passed button list, and search for the set color. If this
        // has been found, stop further searching.
        init(buttons, color, true);
    }  //Constructor

    /**
     * Performs an initialisation process for this class with a {@link List}.
     *
     * @param buttons       The current {@link List} of buttons.
     * @param colorMatch    The current {@link Integer} representing a specific Color. This is only
     *                      used if the boolean is set.
     * @param dontCareColor A {@link Boolean} describing if the color should be checked.
     *                      If this is false, then the colorMatch should not have any effect.
     */
    private void init(List<ColorRadioButton> buttons, int colorMatch, boolean dontCareColor) {
        if (buttons != null) {
            // The caller's list is kept by reference, not copied. add() appends to it, so the list
            // must be mutable (a fixed-size list such as Arrays.asList throws on add).
            mListButtons = buttons;
            for (ColorRadioButton each : buttons) {
                // When dontCareColor is true, the supplied colour decides which button starts
                // checked. When false, the buttons' own checked states decide.
                if (dontCareColor) {
                    // While no button is current yet, check the first button whose color
                    // matches the supplied color. Any other checked button, before or after it,
                    // gets unchecked.
                    if (mCurrentChecked == null) {
                        int buttonColor = each.getColor();
                        // Only the first button with a matching colour becomes current. If none
                        // matches, getCurrentChecked returns null until a click.
                        if (buttonColor == colorMatch) {
                            mCurrentChecked = each;
                            each.setChecked(true);
                        } else if (each.isChecked())
                            each.setChecked(false);
                    } else if (each.isChecked())
                        each.setChecked(false);
                } else {
                    // The first checked button becomes the current one; any later checked
                    // button gets unchecked.
                    if (mCurrentChecked == null) {
                        // Buttons are visited in list order, so the earliest checked button wins
                        // and later checked ones are unchecked.
                        if (each.isChecked())
                            mCurrentChecked = each;
                    } else if (each.isChecked())
                        each.setChecked(false);
                }
                // This replaces any click listener the button already had.
                each.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the current button again does nothing, so a button can never be
                        // unchecked by clicking it.
                        if ((v != mCurrentChecked)) {
                            ColorRadioButton button = (ColorRadioButton) v;
                            button.setChecked(true);
                            //Uncheck the previously checked button, if any.
                            if (mCurrentChecked != null)
                                mCurrentChecked.setChecked(false);
                            mCurrentChecked = button;
                        }
                    }
                });
            }
        }
    }  //init

    /**
     * Adds a new {@link ColorRadioButton} to the {@link ColorRadioButtonGroup} and assigns its
     * {@link View.OnClickListener}.
     * <p>
     * Also handles the uncheck routine for the new and the currently checked
     * {@link ColorRadioButton}.
     * This routine is also responsible for accepting new buttons only if they aren't already part
     * of the {@link ColorRadioButtonGroup}.
     *
     * @param button The new {@link ColorRadioButton} that should be added to the
     *               {@link ColorRadioButtonGroup}.
     */
    public void add(ColorRadioButton button) {
        // If the new ColorRadioButton isn't already contained in the group, then add it. Also
        // assign an OnClickListener to it and handle the (un-)checked status.
        if (!mListButtons.contains(button))
            mListButtons.add(button);

        // The listener is reassigned even when the button was already in the group. A button added
        // while checked is not made current until it is clicked.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((v != mCurrentChecked)) {
                    ColorRadioButton button = (ColorRadioButton) v;
                    button.setChecked(true);
                    if (mCurrentChecked != null)
                        mCurrentChecked.setChecked(false);
                    mCurrentChecked = button;
                }
            }
        });
    }  //add

    /**
     * Getter for the currently checked {@link ColorRadioButton}
     *
     * @return Returns the current {@link ColorRadioButton}.
     */
    public ColorRadioButton getCurrentChecked() {
        // May be null when no button was checked or matched during init.
        return mCurrentChecked;
    }  //getCurrentChecked

    /**
     * Search the currently assigned {@link List} of {@link ColorRadioButton}s for a specific
     * color. If this is found, then click this {@link ColorRadioButton}.
     *
     * @param color The color to look for.
     * @return {@link Boolean} describing whether the Color Button could be clicked.
     */
    public boolean findColorAndCheck(int color) {
        // The first button with the colour wins. performClick goes through the group listener, so
        // the previously current button gets unchecked. With no match the selection is left
        // unchanged and false is returned.
        for (ColorRadioButton each : mListButtons) {
            if (each.getColor() == color) {
                each.performClick();
                return true;
            }
        }
        return false;
    }  //findColorAndCheck
}  //ColorRadioButtonGroup
