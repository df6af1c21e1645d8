/*
 * Wallpaper chooser: a two-column grid lists the bundled asset images, and a floating button opens
 * the system image picker. Tapping a grid item stores its asset URI in LockPrefs; a picked image
 * is instead decoded at screen size, saved as a JPEG under the app's backup folder, and its file
 * URI stored. Either way onWallpaperChanged shows a toast and replaces this screen with the
 * passcode fragment for the current lock style. Because the save can finish while the fragment is
 * stopped, isResumed and pendingFragmentSwap put off that transaction until onResume.
 */
package idev.lockscreen.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.idev.app.security.lockscreen.R;

import java.io.File;

import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.custom.dialog.LoadingDialog;
import idev.lockscreen.util.AppStoreLauncher;

public class WallpaperFragment extends BaseFragment {

    /**
     * Request code sent with the picker chooser and matched in onActivityResult.
     */
    private static final int pickImageRequest = 0x1111;
    private static final String logTag = "WallpaperFragment";
    /**
     * Number of grid columns; used both to split the list width into item widths and for the
     * GridLayoutManager.
     */
    private static final int gridSpanCount = 2;

    /**
     * True from onResume until onStop. onWallpaperChanged commits its transaction only while this
     * holds and otherwise sets pendingFragmentSwap, because committing after the state is saved
     * throws IllegalStateException.
     */
    private boolean isResumed = false;
    private boolean pendingFragmentSwap = false;
    /**
     * Number of bundled wallpapers, s1.jpg up to s22.jpg; reset to 22 in setupWallpaperList and
     * returned by the adapter.
     */
    private static int itemCount = 22;
    RecyclerView recyclerView;
    /**
     * Created by the first onLoadingStarted of a pick and set back to null after the save or a
     * failure.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_wallpaper, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All three setup steps find views through getView(), so they run here, once the layout
        // exists.
        setupWallpaperList();
        setupFab();
        setupToolbar();

    }

    /**
     * Set up the {@link android.support.v7.widget.Toolbar}.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.wallpaper);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The back arrow defers to the activity, so it acts like the system Back key.
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
    }

    private void onNavigateBack(View v) {
        getActivity().onBackPressed();
    }

    private void setupFab() {
        FloatingActionButton fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        fab.setOnClickListener(v -> openImagePicker(v));
    }

    private void openImagePicker(View v) {
        Intent chooserIntent = new Intent();
        chooserIntent.setType("image/*");
        chooserIntent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.local_image)), pickImageRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        // Carries out a swap that onWallpaperChanged put off while the fragment was stopped; the
        // flag is cleared first so it runs once. Styles 0 to 5 map to the same fragments as in
        // onWallpaperChanged.
        if (pendingFragmentSwap) {
            pendingFragmentSwap = false;

            BaseFragment nextFragment = null;
            switch (LockPrefs.getStyle(getActivity())) {
                case 0:
                    nextFragment = new PasscodeLayoutFragment();
                    break;
                case 1:
                    nextFragment = new BasicPasscodeFragment();
                    break;
                case 2:
                    nextFragment = new StandardPasscodeFragment();
                    break;
                case 3:
                    nextFragment = new CircleKeypadFragment();
                    break;
                case 4:
                    nextFragment = new LoveLayoutFragment();
                    break;
                case 5:
                    nextFragment = new ClassicPasscodeFragment();
                    break;
            }
            // Uses the activity's fragment manager and an unnamed back stack entry, replacing this
            // screen in R.id.root.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.root, nextFragment, null).addToBackStack(null).commit();
        }
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop, so a save that finishes from here on defers its swap.
        isResumed = false;
        super.onStop();
    }

    private void onWallpaperChanged() {
        // The toast background is tinted with the accent colour and given small left and right
        // padding, keeping its own top and bottom padding.
        Toast toast = Toast.makeText(getActivity(), R.string.change_wall_success, Toast.LENGTH_SHORT);
        toast.getView().setBackgroundColor(getResources().getColor(R.color.colorAccent));
        toast.getView().setPadding(getResources().getDimensionPixelOffset(R.dimen.small), toast.getView().getPaddingTop(), getResources().getDimensionPixelOffset(R.dimen.small), toast.getView().getPaddingBottom());
        toast.show();

        // Reached from a grid tap while resumed, or from the save callback, which may run while
        // the picker activity still covers this screen; in that case the swap waits for onResume.
        if (isResumed) {
            BaseFragment nextFragment = null;
            switch (LockPrefs.getStyle(getActivity())) {
                case 0:
                    nextFragment = new PasscodeLayoutFragment();
                    break;
                case 1:
                    nextFragment = new BasicPasscodeFragment();
                    break;
                case 2:
                    nextFragment = new StandardPasscodeFragment();
                    break;
                case 3:
                    nextFragment = new CircleKeypadFragment();
                    break;
                case 4:
                    nextFragment = new LoveLayoutFragment();
                    break;
                case 5:
                    nextFragment = new ClassicPasscodeFragment();
                    break;
            }
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.root, nextFragment, null).addToBackStack(null).commit();
        } else {
            pendingFragmentSwap = true;
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries a URI goes on; cancelled or empty results do
        // nothing.
        if (requestCode == pickImageRequest) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null || data.getData() == null)
                    return;

                // The name embeds the current milliseconds, so each save gets a new file, e.g.
                // wallpaper123.jpg when the clock reads 123; mkdirs creates the backup folder on
                // first use.
                File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/backup", "wallpaper" + System.currentTimeMillis() + ".jpg");
                file.getParentFile().mkdirs();

                // Points at the backup folder itself, not a single file; onLoadingComplete clears
                // it before writing the new image.
                File oldFile = new File(getActivity().getFilesDir().getAbsolutePath() + "/backup");

                // Index 0 and 1 are passed as width and height of the decode target, so the picked
                // image is loaded scaled to the screen size.
                int[] dimensions = AppStoreLauncher.getScreenSize(getActivity());
                ImageLoader.getInstance().loadImage(data.getData().toString(), new ImageSize(dimensions[0], dimensions[1]), AppStoreLauncher.getLoadOptions(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        // The dialog is created only once per load; it is dismissed and reset to
                        // null after the save completes or the load fails, so the next pick gets a
                        // new one.
                        if (progressDialog == null) {
                            progressDialog = LoadingDialog.create(getContext(), getContext().getResources().getString(R.string.please_wait));
                            progressDialog.show();
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // The old wallpaper is deleted only once the new one has loaded.
                        AppStoreLauncher.clearDirectory(oldFile);
                        AppStoreLauncher.saveBitmap(loadedImage, 90, file.getPath(), new Runnable() {
                            @Override
                            public void run() {
                                Log.d(logTag, "putting wallpaper path = " + Uri.fromFile(file).toString());
                                LockPrefs.setWallpaper(Uri.fromFile(file).toString(), getContext());
                                WallpaperFragment.this.onWallpaperChanged();
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        // The error toast is shown and the dialog reference cleared even when it
                        // was not showing.
                        AppStoreLauncher.showToast(getActivity(), R.string.error_image);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog = null;
                    }
                });
            }
        }


    }

    private void setupWallpaperList() {
        itemCount = 22;
        // Reset each time the view is built, since the field is static.
        recyclerView = (RecyclerView) getView().findViewById(R.id.bg_spinner);
        // Posted so it runs after layout, when getWidth() returns the measured width rather than
        // 0.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Example: a 1080 px wide list gives itemWidth 540 and, at the 1.61803 ratio
                // below, an item height of (int) 873.7 = 873.
                final int itemWidth = recyclerView.getWidth() / gridSpanCount;
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        FrameLayout frame = new FrameLayout(parent.getContext());
                        // Frame and image get the same size, so each cell is itemWidth wide and
                        // about 1.618 times as tall.
                        ViewGroup.LayoutParams frameParams = new ViewGroup.LayoutParams(itemWidth, (int) (itemWidth * 1.61803f));
                        frame.setLayoutParams(frameParams);

                        ImageView image = new ImageView(parent.getContext());
                        ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(itemWidth, (int) (itemWidth * 1.61803f));
                        image.setLayoutParams(imageParams);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        frame.addView(image);

                        // Resolves the theme's selectableItemBackgroundBorderless to a drawable
                        // and sets it as the frame's foreground, drawing touch feedback over the
                        // image; clickable lets the frame take presses.
                        TypedValue value = new TypedValue();
                        getActivity().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, value, true);
                        frame.setForeground(ContextCompat.getDrawable(parent.getContext(), value.resourceId));
                        frame.setClickable(true);

                        // RecyclerView.ViewHolder is abstract, hence the anonymous subclass; its
                        // toString only defers to super.
                        return new RecyclerView.ViewHolder(frame) {
                            @Override
                            public String toString() {
                                return super.toString();
                            }
                        };
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        ViewGroup frame = (ViewGroup) holder.itemView;
                        ImageView image = (ImageView) frame.getChildAt(0);
                        final Uri uri = Uri.parse("assets://wallpaper/s" + (position + 1) + ".jpg");
                        ImageLoader.getInstance().displayImage(uri.toString(), image, AppStoreLauncher.getDisplayOptions());
                        // The listener is replaced on every bind, so a recycled cell selects the
                        // image it now shows.
                        holder.itemView.setOnClickListener(v -> onWallpaperSelected(uri, v));


                    }

                    // Stores the asset URI as it is, without copying a file, then runs the same
                    // toast and screen swap as a picked image.
                    private void onWallpaperSelected(Uri uri, View v) {
                        LockPrefs.setWallpaper(uri.toString(), getContext());
                        onWallpaperChanged();

                    }

                    @Override
                    public int getItemCount() {
                        return itemCount;
                    }
                });
                // The layout manager is set in the same posted Runnable, right after the adapter.
                recyclerView.setLayoutManager(new GridLayoutManager(null, gridSpanCount));
            }
        });
    }

}
