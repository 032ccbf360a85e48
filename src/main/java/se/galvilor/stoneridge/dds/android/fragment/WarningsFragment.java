/*
 * Shows warnings from a WarningsController through two widgets: an action-bar menu item and a
 * popup text window. The fragment is added without a container, so it has no view of its own and
 * contributes only the menu item and the popup. Attaching the controller hands it both widgets.
 * The controller toggles the item through WarningMenuItemAdapter, which stores a visibility flag
 * and invalidates the options menu so onCreateOptionsMenu rebuilds it. A tap on the item goes
 * through onOptionsItemSelected to the adapter's listener, and the popup is dismissed whenever the
 * fragment pauses.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import se.galvilor.stoneridge.dds.android.EnhancedPopupWindow;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.controllers.WarningsController;
import se.galvilor.stoneridge.dds.android.view.IActionButton;
import se.galvilor.stoneridge.dds.android.view.IWarningMessage;

public class WarningsFragment extends FragmentBase<WarningsController>
{
    /**
     * Tag under which create adds the fragment, so the fragment manager can find it again by tag.
     */
    public static final String TAG = "WarningsFragment";

    /**
     * Menu item ID used both when adding the item and when matching it in onOptionsItemSelected,
     * so it must not clash with other items in the same options menu.
     */
    private static final int MENU_ITEM_WARNING = 175;

    /**
     * Starts true so the item shows until the controller hides it; onCreateOptionsMenu reads it
     * each time the menu is rebuilt.
     */
    private boolean mWarningMenuItemIsVisible = true; // Is set by WarningMenuItemAdapter

    private WarningMenuItemAdapter mWarningMenuItemAdapter;
    private WarningMessagePopup mWarningMessagePopup;

    /**
     * Adds a new instance under TAG with no container view; the caller still has to commit the
     * transaction.
     */
    public static void create(final FragmentTransaction pTransaction)
    {
        final WarningsFragment lFragment = new WarningsFragment();
        pTransaction.add(lFragment, TAG);
    }

    @Override
    public void onCreate(final Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);

        // Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected on
        // this fragment, so the warning item would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The popup exists only after onAttachController, so a pause before that has nothing to
        // dismiss.
        if(mWarningMessagePopup != null)
        {
            mWarningMessagePopup.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu pMenu, final MenuInflater pMenuInflater)
    {
        super.onCreateOptionsMenu(pMenu, pMenuInflater);

        // When the flag is false the item is simply not added, which is how the adapter hides it
        // after invalidating the menu.
        if(mWarningMenuItemIsVisible)
        {
            MenuItemCompat.setShowAsAction(pMenu.add(Menu.NONE, MENU_ITEM_WARNING, Menu.NONE, R.string.menu_item_warning)
                                                .setIcon(R.drawable.ic_action_warning), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem)
    {
        final boolean lReturnValue;
        switch(pItem.getItemId())
        {
            case MENU_ITEM_WARNING:
                // The click is reported as handled even when the adapter has no listener.
                lReturnValue = true;
                mWarningMenuItemAdapter.onMenuItemClick();
                break;

            default:
                lReturnValue = super.onOptionsItemSelected(pItem);
                break;
        }

        return lReturnValue;
    }

    @Override
    protected WarningsController onCreateController(final ControllerParameters pParameters)
    {
        return new WarningsController(pParameters);
    }

    @Override
    protected void onAttachController(final View pView)
    {
        final WarningsController lController = getController();

        // Both widgets are kept in fields because onPause needs the popup to dismiss it and
        // onOptionsItemSelected needs the adapter to forward clicks.
        lController.setWarningMessage(mWarningMessagePopup = new WarningMessagePopup(getActivity()));
        lController.setWarningActionButton(mWarningMenuItemAdapter = new WarningMenuItemAdapter());
    }

    @Override
    protected void onDetachController()
    {
        final WarningsController lController = getController();

        lController.setWarningActionButton(null);
    }

    /**
     * Its content view is built only in onCreate, so setWarningMessage stores the text and applies
     * it at once only if the view already exists.
     */
    private final class WarningMessagePopup extends EnhancedPopupWindow implements IWarningMessage
    {
        private TextView mTextView;
        private String   mMessage;

        public WarningMessagePopup(final Context pContext)
        {
            super(pContext);
        }

        @Override
        public void setVisible(final boolean pIsVisible)
        {
            if(pIsVisible)
            {
                // Requires the host activity to be an AppCompatActivity with a support action bar;
                // half of that bar's height is the argument to showLikeQuickAction.
                showLikeQuickAction(((AppCompatActivity) WarningsFragment.this.getActivity()).getSupportActionBar().getHeight() / 2);
            }
            else
            {
                dismiss();
            }
        }

        @Override
        protected void onCreate()
        {
            final LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the text view itself becomes the popup's whole
            // content.
            mTextView = (TextView) lInflater.inflate(R.layout.popup_message, null);
            // Applies any message stored before the view existed.
            mTextView.setText(mMessage);
            setContentView(mTextView);
        }

        @Override
        public void setWarningMessage(final String pMessage)
        {
            mMessage = pMessage;

            if(mTextView != null)
            {
                mTextView.setText(mMessage);
            }
        }
    }

    /**
     * Bridges the controller's IActionButton to the options menu item, which is rebuilt rather
     * than changed in place.
     */
    public final class WarningMenuItemAdapter implements IActionButton
    {
        /**
         * Set by the controller; while it is null, clicks do nothing.
         */
        IActionButton.OnActionButtonClickListener mActionButtonClickListener;

        @Override
        public void setVisible(final boolean pIsVisible)
        {
            mWarningMenuItemIsVisible = pIsVisible;

            // Makes the activity rebuild its options menu, which calls onCreateOptionsMenu again
            // and reads the new flag.
            ActivityCompat.invalidateOptionsMenu(WarningsFragment.this.getActivity());
        }

        @Override
        public void setOnActionButtonClickListener(final IActionButton.OnActionButtonClickListener pActionButtonClickListener)
        {
            mActionButtonClickListener = pActionButtonClickListener;
        }

        public void onMenuItemClick()
        {
            if(mActionButtonClickListener != null)
            {
                mActionButtonClickListener.onActionButtonClick(this);
            }
        }
    }
}
