package com.zalvodor.core.tags.node;

import com.zalvodor.ui.task.DisplayController;
import com.zalvodor.ui.task.ActionHandler;
import com.zalvodor.app.AppState;
import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.core.tags.image.ChoiceBase;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * form element edited in a TextBox
 */
public class InputField extends com.zalvodor.elements.Sized implements com.zalvodor.elements.Linked, ActionHandler
{
    /**
     * true, when a fixed width is set
     */
    public boolean fixedWidth = false;

    /**
     * the default text
     */
    public String text = "";

    /**
     * the error message to be shown
     */
    public String errorMessage = null;

    /**
     * the font size
     */
    public int fontSize = 0;

    /**
     * the max rows to be shown
     */
    public int maxRows = 6;

    /**
     * the timeout of this element
     */
    public int timeout = 0;

    /**
     * min length
     */
    public int minLength = 0;

    /**
     * the label
     */
    public String title = null;

    /**
     * password
     */
    public boolean password = false;

    /**
     * the input type
     */
    public int inputType = -1;

    /**
     * init this form element (set default values)
     * 
     * @param bounds
     * @param text
     * @param title
     * @param maxRows
     * @param timeout
     * @param minLength
     * @param fontSize
     * @param fixedWidth
     * @param password
     * @param inputType
     * @param r
     *            its renderer
     */
    public InputField(int[] bounds, String text, String title, int maxRows, int timeout, int minLength,
            int fontSize, boolean fixedWidth, boolean password, int inputType, ChoiceBase r)
    {
        super(bounds, fixedWidth, r);
        this.text = text;
        this.fixedWidth = fixedWidth;
        this.fontSize = fontSize;
        this.maxRows = maxRows;
        this.title = title;
        this.timeout = timeout;
        this.password = password;
        this.minLength = minLength;
        this.inputType = inputType;
        // A non-positive timeout falls back to 5000.
        if (timeout <= 0)
        {
            this.timeout = 5000;
        }
    }

    /**
     * on show the next screen
     * 
     * @param d
     * @param canvas
     * @param nextActive
     */
    public void onCancel(Displayable d, MainCanvas canvas, boolean nextActive)
    {

    }

    /**
     * on submit the form
     * 
     * @param d
     * @param canvas
     * @param nextActive
     * @param command
     */
    public void onSubmit(Displayable d, MainCanvas canvas, boolean nextActive, DisplayController command)
    {
        // The displayable is expected to be a TextBox; another type throws ClassCastException.
        text = ((TextBox) d).getString();
        // The error message is cleared before validation runs.
        errorMessage = null;
        canvas.repaint();
        AppState.instance.showDisplayable(canvas);
        // minLength 0 or below disables the length check.
        if (minLength > 0)
        {
            if (text.length() < minLength)
            {
                // Any failure while marking, pausing or showing the alert is swallowed, so
                // submission never throws from here.
                try
                {
                    ((ChoiceBase) owner).showError(this, canvas);
                    // Blocks the calling thread for half a second before the alert is shown.
                    Thread.sleep(500);
                    String msg = Resources.getString(Resources.MIN_LENGTH_MESSAGE) + minLength;
                    Resources.showAlert(msg, "Error", null);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public Toggleable getLink()
    {
        return (Toggleable) owner;
    }
}
