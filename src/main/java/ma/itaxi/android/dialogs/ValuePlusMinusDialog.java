/*
 * Shows a title and an integer that the user steps up or down with plus and minus images, then
 * reports the final integer to a listener on OK. The value field is both the running state and the
 * shown text, and only the two step handlers change it.
 */
package ma.itaxi.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ma.itaxi.android.R;

public class ValuePlusMinusDialog extends Dialog {

    private TextView txtMessage;
    private TextView txtValue;

    /**
     * min always bounds the minus button; max applies only when isLimited is true.
     */
    private int min;
    private int max;
    private int value;
    private String title;
    private boolean isLimited;

    private OnValueDialogCloseListener mListener;

    private Context context;

    public ValuePlusMinusDialog(Activity context, int theme, String title, int value, int min, int max, boolean isLimited) {
        super(context, theme);
        this.context = context;
        this.min = min;
        this.max = max;
        this.value = value;
        this.title = title;
        this.isLimited = isLimited;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_value_plus_minus);

        txtMessage = (TextView) findViewById(R.id.txt_message);
        txtValue = (TextView) findViewById(R.id.txt_value);

        txtMessage.setText(title);
        txtValue.setText(String.valueOf(value));

        // Pre-increment updates the field before it is displayed. With value 2 and max 3 a tap
        // shows 3, and a further tap shows a toast instead.
        findViewById(R.id.img_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLimited) {
                    if (value < max)
                        txtValue.setText(String.valueOf(++value));
                    else
                        Toast.makeText(context, "Le nombre maximal est de " + max, Toast.LENGTH_SHORT).show();
                } else {
                    txtValue.setText(String.valueOf(++value));
                }
            }
        });

        findViewById(R.id.img_moins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping down stops exactly at min: value 1 with min 1 stays 1 and a toast
                // appears.
                if(value > min)
                    txtValue.setText(String.valueOf(--value));
                else
                    Toast.makeText(context, "Le nombre minimale est de " + min, Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener must be set before OK is tapped, since it is called without a
                // check. Only this button reports the value.
                mListener.onDialogClose(value);
                dismiss();
            }
        });
    }

    public void setOnCloseListener(OnValueDialogCloseListener listener) {
        mListener = listener;
    }

    public interface OnValueDialogCloseListener {
        void onDialogClose(int value);
    }
}
