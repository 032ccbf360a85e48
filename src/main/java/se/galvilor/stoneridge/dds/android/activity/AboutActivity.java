package se.galvilor.stoneridge.dds.android.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Calendar;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.util.LogUtility;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.about_activity);

        setCurrentYearInCopyight();

        // If the package cannot be looked up, the catch below does nothing and the version view
        // keeps whatever text the layout gives it.
        try {
            final String appName = getString(R.string.app_name);
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String appVer = packageInfo.versionName;
            final String versionString = appName + ", v." + appVer;
            
            ((TextView)findViewById(R.id.dds_version)).setText(versionString);          
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void setCurrentYearInCopyight() {
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        ((TextView)findViewById(R.id.dds_copyright_line_1)).setText(getString(R.string.copyright_line_1, currentYear));
    }

    /**
     * A plain menu item id built from Menu.FIRST; onOptionsItemSelected matches against it.
     */
    private static final int MENU_ITEM_EMAIL_LOG = Menu.FIRST;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ITEM_EMAIL_LOG, 0, R.string.email_app_log);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case MENU_ITEM_EMAIL_LOG:
            LogUtility.sendApplicationLog(this);
            return true;
        }
        // Items other than home and the log entry fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
