/*
 * Lets the user give each of the ten digit keys of a picture keypad its own image and shape.
 * Pressing a key while no pick is pending opens an image chooser, and the result goes through a
 * square UCrop crop. It is then scaled and written to pN.jpg in the files directory before that
 * key is redrawn. The options menu can delete all ten images after confirmation, or reopen a
 * bottom sheet of mask shapes whose choice is stored in LockPrefs and applied to every key.
 */
package idev.lockscreen.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bsoft.core.BannerAdHelper;
import com.google.android.gms.ads.AdSize;
import com.idev.app.security.lockscreen.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.util.FileUtils;

import java.io.File;

import idev.lockscreen.control.BaseLockView;
import idev.lockscreen.control.BaseLockView.PasscodeListener;
import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.basic.KeyPadController;
import idev.lockscreen.custom.mask.MaskStyles;
import idev.lockscreen.util.AppStoreLauncher;
import idev.lockscreen.util.BitmapLoader;

public class ChangePictureFragment extends BaseControlFragment implements
        View.OnClickListener, PasscodeListener {


    /**
     * Distinguishes the gallery result from UCrop.REQUEST_CROP, the other code that
     * onActivityResult handles.
     */
    private static final int REQUEST_GALLERY = 111;
    private static final String TAG = "ChangePictureFragment";
    private ShapeChooserDialog shapeDialog = null;
    /**
     * -1 means no pick is in progress. Otherwise it holds the key index (0 to 9) whose image is
     * being chosen, across both activity results. It is reset on cancel, on a failed load, or once
     * the save callback has run.
     */
    private int pendingSlot = -1;
    private KeyPadController controller;


    public ChangePictureFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_picture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initController runs first because it looks up child views, which only works once
        // getView() is set.
        initController();
        setupToolbar();
        setHasOptionsMenu(true);
        setupAdView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
    }

    private void setupAdView() {
        FrameLayout adLayout = (FrameLayout) findChildView(R.id.adView);
        BannerAdHelper adLoader = new BannerAdHelper(context, adLayout);
        adLoader.setAdSize(AdSize.SMART_BANNER)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    private View findChildView(@IdRes int viewId) {
        return getView().findViewById(viewId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reset:
                // Reset asks for confirmation first. Only the positive button deletes the images;
                // the negative one just dismisses the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.dialog_01)
                        .setPositiveButton(R.string.text_12, (dialog, which) -> onResetConfirmed(dialog, which))
                        .setNegativeButton(R.string.text_13, null)
                        .show();
                break;
            case R.id.action_shape:
                // The dialog is created once and reused, with this fragment as its click listener
                // so that a chosen shape reaches onClick.
                if (shapeDialog == null) {
                    shapeDialog = new ShapeChooserDialog();
                    shapeDialog.setItemClickListener(this);
                }
                shapeDialog.show(getFragmentManager(), null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onResetConfirmed(DialogInterface dialog, int which) {
        deleteCachedImages();
    }

    private void deleteCachedImages() {
        // Covers p0.jpg to p9.jpg, the same names saveCroppedImage writes. Keys with no file are
        // skipped.
        for (int i = 0; i <= 9; i++) {
            final File imageFile = new File(getContext().getFilesDir(), "p" + i + ".jpg");
            if (imageFile.exists() && imageFile.isFile()) {
                imageFile.delete();
            }
        }
        refreshPreviews();
    }


    private void refreshPreviews() {
        for (int i = 0; i < 10; i++) {
            controller.refreshKeyPad(i);
        }
    }

    /**
     * Installing the toolbar as the action bar is what lets main_menu from onCreateOptionsMenu
     * appear on it, and the host must be an AppCompatActivity for that cast. The shape chooser is
     * also shown straight away, so it opens each time the view is created.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.touch_on_btn);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        if (shapeDialog == null) {
            shapeDialog = new ShapeChooserDialog();
            shapeDialog.setItemClickListener(this);
        }
        shapeDialog.show(getFragmentManager(), null);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));

    }

    private void onBackClicked(View v) {
        getActivity().onBackPressed();
    }


    @Override
    public void onDestroy() {
        // controller is null if the view was never created, so the wallpaper is only cleared when
        // a controller exists.
        if (controller != null) {
            controller.clearWallpaper();
        }
        super.onDestroy();
    }


    private void initController() {
        // Only the keypad's digit keys matter here, so the indicator, the date/time block and the
        // delete key are hidden.
        findChildView(R.id.idicator).setVisibility(View.GONE);
        findChildView(R.id.datetime_layout).setVisibility(View.GONE);
        findChildView(R.id.del_btn).setVisibility(View.GONE);
        controller = (KeyPadController) createController();
        // This fragment becomes the listener, so key presses arrive at onKeyPressed.
        controller.setLocked(true);
        controller.setPasscode(null);
        controller.setListener(this);
    }

    private void startImagePicker(int i) {
        pendingSlot = i;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.local_image)), REQUEST_GALLERY);

    }

    private UCrop configureCrop(@NonNull UCrop uCrop) {
        // Output is compressed as PNG. A fixed 1:1 aspect ratio, with free-style cropping off and
        // the bottom controls hidden, forces a square crop.
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setFreeStyleCropEnabled(false);
        options.setHideBottomControls(true);
        options.withAspectRatio(1.0f, 1.0f);
        return uCrop.withOptions(options);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_GALLERY:
                if(resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "done gallery " + data);
                    // Each slot crops into its own cache file; for example, key 3 writes
                    // cached3.jpg. start(activity, this) sends the crop result back to this
                    // fragment's onActivityResult.
                    File destFile = new File(getActivity().getCacheDir(), "cached"+pendingSlot+".jpg");
                    configureCrop(UCrop.of(data.getData(), Uri.fromFile(destFile))).start(getActivity(),this);
                } else {
                    Log.d(TAG, "cancel picking image");
                    // Clearing the slot lets the next key press open the picker again.
                    pendingSlot = -1;
                }
                break;
            // crop request code
            case UCrop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "done cropping");
                    saveCroppedImage(data);
                } else {
                    Log.d(TAG, "cancel cropping image");
                    pendingSlot = -1;
                    // crop error result code
                    if (resultCode == UCrop.RESULT_ERROR) {
                        // Only a real crop error shows a toast; a plain cancel is silent.
                        AppStoreLauncher.showToast(getActivity(), R.string.error_image);
                    }
                }
                break;
        }
    }

    private void saveCroppedImage(Intent data) {
        // Nothing is saved if the slot was cleared before the crop result arrived.
        if (pendingSlot == -1) {
            return;
        }
        final int i = pendingSlot;
        // The target size is the xlarge icon dimension capped at 200 px: 240 px gives 200, and 150
        // px stays 150.
        int size = getResources().getDimensionPixelSize(R.dimen.icon_size_xlarge);
        Uri resultUri = UCrop.getOutput(data);
        Log.d(TAG, "resultURi = "+resultUri.getPath());
        String path = FileUtils.getPath(getActivity(), resultUri);
        Bitmap bitmap = new BitmapLoader(getActivity()).loadScaledBitmap(path, Math.min(size, 200));
        // A failed load shows an error and clears the slot so that picking can start again.
        if (bitmap == null) {
            AppStoreLauncher.showToast(getActivity(), R.string.error_image);
            pendingSlot = -1;
            return;
        }
        // Saved at quality 90. Once loaded, pendingSlot is reset in the callback, so no new picker
        // opens until the save completes.
        AppStoreLauncher.saveBitmap(bitmap, 90, new File(getActivity().getFilesDir(), "p" + i + ".jpg").getPath(), new Runnable() {
            @Override
            public void run() {
                controller.refreshKeyPad(i);
                pendingSlot = -1;
            }
        });

    }

    @Override
    public void onPasscodeEntered(String enteredPasscode) {

    }

    @Override
    public void onPasscodeWrong(String wrongPasscode) {

    }

    @Override
    public void onPasscodeChanged(String passcode) {

    }

    @Override
    public void onKeyPressed(int key) {
        // The key index doubles as the image slot. Presses while a pick is pending are ignored.
        if (pendingSlot == -1) {
            startImagePicker(key);
        }
    }

    @Override
    protected BaseLockView createController() {
        return new KeyPadController(getView());
    }


    @Override
    public void onClick(View v) {
        // The tag holds the adapter position set in onBindViewHolder. It is stored as the mask
        // type before all keys are refreshed.
        LockPrefs.setMaskType((int) v.getTag(), getActivity());
        resetController();
    }

    private void resetController() {
        controller.refreshKeyPads();
    }


    /**
     * Bottom sheet listing every entry of MaskStyles.icons in a six-column grid. The click
     * listener must be set before items are bound, since each item gets it in onBindViewHolder.
     */
    public static class ShapeChooserDialog extends BottomSheetDialogFragment {

        View.OnClickListener itemClickListener;

        private void setItemClickListener(View.OnClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_chose_shape, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            RecyclerView maskStyleList = (RecyclerView) getView().findViewById(R.id.bg_spinner);
            maskStyleList.setLayoutManager(new GridLayoutManager(getActivity(), 6));
            maskStyleList.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shape, parent, false);
                    ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
                    ViewGroup.LayoutParams params = iconView.getLayoutParams();
                    // icon takes 3/5 of the item size
                    params.width = itemView.getLayoutParams().width * 3 / 5;
                    params.height = itemView.getLayoutParams().height * 3 / 5;
                    iconView.setLayoutParams(params);
                    // ViewHolder is abstract, so an empty anonymous subclass is enough to hold the
                    // item view.
                    return new RecyclerView.ViewHolder(itemView) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((ImageView) holder.itemView.findViewById(R.id.icon)).setImageResource(MaskStyles.icons[position]);
                    holder.itemView.setTag(position);
                    holder.itemView.setOnClickListener(itemClickListener);
                }

                @Override
                public int getItemCount() {
                    return MaskStyles.icons.length;
                }
            });

        }
    }


}
