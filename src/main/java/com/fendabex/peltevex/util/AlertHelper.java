package com.fendabex.peltevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Builds the app's alert dialogs; the caller shows them. A null title shows no title.
 */
public class AlertHelper
{
  /**
   * The positive button only closes the dialog.
   */
  public static AlertDialog newAlertDialog(Context context, String title, String message, String positive)
  {
    return newAlertDialog(context, title, message, positive, null);
  }

  public static AlertDialog newAlertDialog(Context context, String title, String message, String positive,
                                           DialogInterface.OnClickListener listener)
  {
    return newBuilder(context, title, message)
      .setPositiveButton(positive, listener)
      .create();
  }

  /**
   * Both buttons call the listener, which tells them apart by DialogInterface.BUTTON_POSITIVE and
   * BUTTON_NEGATIVE.
   */
  public static AlertDialog newAlertDialog(Context context, String title, String message, String positive,
                                           String negative, DialogInterface.OnClickListener listener)
  {
    return newBuilder(context, title, message)
      .setPositiveButton(positive, listener)
      .setNegativeButton(negative, listener)
      .create();
  }

  /**
   * A dialog with one text field. The positive button puts the field's text into buffer, replacing
   * what it held, and then calls the listener. The negative button only closes the dialog.
   */
  public static AlertDialog newTextFieldAlertDialog(Context context, String title, String message, String positive,
                                                    String negative, final StringBuffer buffer,
                                                    final DialogInterface.OnClickListener listener)
  {
    final EditText textField = new EditText(context);
    return newBuilder(context, title, message)
      .setView(textField)
      .setPositiveButton(positive, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          buffer.setLength(0);
          buffer.append(textField.getText());
          listener.onClick(dialog, which);
        }
      })
      .setNegativeButton(negative, null)
      .create();
  }

  private static AlertDialog.Builder newBuilder(Context context, String title, String message)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
    if (title != null)
    {
      builder.setTitle(title);
    }
    return builder;
  }
}
