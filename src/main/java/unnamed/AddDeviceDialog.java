/*
 * AddDeviceDialog is a title-less dialog with three buttons. Each button opens its own add screen
 * and then closes the dialog. open() attaches one click listener per button id.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.brarilor.app.air.R;
import com.brarilor.app.air.activity.add.AddCityActivity;
import com.brarilor.app.air.activity.add.GooseConnectActivity;
import com.brarilor.app.air.activity.add.SnowConnectActivity;

/** Asks what to add to the main list: a city, a Snow or a Goose, and opens that screen. */
public class AddDeviceDialog extends Dialog {

    public AddDeviceDialog(Context context) {
        super(context);
        // A window feature has to be requested before content is set, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_device);
        open(R.id.add_device_city, AddCityActivity.class);
        open(R.id.add_device_snow, SnowConnectActivity.class);
        open(R.id.add_device_goose, GooseConnectActivity.class);
    }

    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), screen));
                // Dismissing after the start means the dialog is gone when the user comes back
                // from the add screen.
                dismiss();
            }
        });
    }
}
