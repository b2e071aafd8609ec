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
     * true, when the field can be edited
     */
    public boolean editable = false;

    /**
     * the default text
     */
    public String text = "";

    /**
     * the shortened text shown in the field, as in EditField; cleared when the text changes
     */
    public String displayText = null;

    /**
     * the TextField constraints of the text box
     */
    public int constraints = 0;

    /**
     * the width in characters
     */
    public int columns = 6;

    /**
     * max length
     */
    public int maxChars = 0;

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
     * the storage scope of the value
     */
    public int scope = -1;

    /**
     * init this form element (set default values)
     * 
     * @param bounds
     * @param text
     * @param title
     * @param columns
     * @param maxChars
     * @param minLength
     * @param constraints
     * @param editable
     * @param password
     * @param scope
     * @param r
     *            its renderer
     */
    public InputField(int[] bounds, String text, String title, int columns, int maxChars, int minLength,
            int constraints, boolean editable, boolean password, int scope, ChoiceBase r)
    {
        super(bounds, editable, r);
        this.text = text;
        this.editable = editable;
        this.constraints = constraints;
        this.columns = columns;
        this.title = title;
        this.maxChars = maxChars;
        this.password = password;
        this.minLength = minLength;
        this.scope = scope;
        // A non-positive maxChars falls back to 5000.
        if (maxChars <= 0)
        {
            this.maxChars = 5000;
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
        // The shortened text belongs to the old text and is cleared.
        displayText = null;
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
