package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog showing one layout, without a title, over a transparent window: the layout draws its
 * own card. The content view is inflated once, so callers may wire it before or after show().
 */
public class DialogBuilder {
    private final Dialog dialog;
    private final View contentView;
    private boolean fullWidth;

    public DialogBuilder(Context context, int layoutRes) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = LayoutInflater.from(context).inflate(layoutRes, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public View getContentView() {
        return contentView;
    }

    /** The dialog takes the whole width of the screen. */
    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    /** Called however the dialog closes: by a button, back or a touch outside. */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    /** Whether back and a touch outside close the dialog. */
    public void setCloseable(boolean closeable) {
        dialog.setCancelable(closeable);
        dialog.setCanceledOnTouchOutside(closeable);
    }

    public void show() {
        dialog.show();
        if (fullWidth) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
