/*
 * Shows a swipeable, endlessly looping carousel of four drawable images, with a row of indicator
 * dots along its bottom edge. onCreateView inflates the layout and waits for the first global
 * layout that reports a non-zero width, because makeDisplay needs the measured size. makeDisplay
 * stacks a ViewPager and the dot row inside a RelativeLayout, then builds the adapter, whose
 * constructor decodes each image downsampled to that size. Every pager position maps to an image
 * and a dot by position % 4, and onPageSelected moves the selected state from the dot in index to
 * the new one.
 */
package tw.gov.alvavo.tfd.protector;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class APA290 extends Fragment implements ViewPager.OnPageChangeListener {
    private static String TAG = "APA290";
    private View myView;
    private LinearLayout main_ll;
    /**
     * The modulo-4 arithmetic in the adapter and in onPageSelected assumes exactly these four
     * entries.
     */
    private int[] images = new int[]{R.drawable.apa290_01, R.drawable.apa290_02, R.drawable.apa290_03, R.drawable.apa290_04};
    /**
     * Stays zero until the first layout pass. It serves both as the run-once guard in onCreateView
     * and as the target decode width.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Holds one ImageView per image, filled once by the adapter constructor and reused for every
     * pager position.
     */
    List<View> listOfView = new ArrayList<View>();
    /**
     * Dot currently selected; starts at 0 to match the dot makeDisplay selects first.
     */
    int index = 0;

    public APA290() {
        if (CommonData.bTestEnvironment) {
            Log.i(TAG, "APA290 init");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Removes any children the container already holds, so the inflated view becomes its only
        // content.
        container.removeAllViews();
        myView = inflater.inflate(R.layout.fragment_apa211, container, false);
        final LinearLayout mRootView = (LinearLayout)myView.findViewById(R.id.layout);
        ViewTreeObserver vto = myView.getViewTreeObserver();

        // Width and height read as zero before layout. The listener stays registered, so the
        // viewWidth check keeps makeDisplay from running again on later layout passes.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(viewWidth ==0) {
                    viewWidth = myView.getWidth();
                    viewHeight = myView.getHeight();
                    makeDisplay(mRootView);
                }
            }
        });
        return myView;
    }

    private void makeDisplay(LinearLayout myRootView){
        // root view
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        myRootView.setLayoutParams(lps);

        // add my RelativeLayout
        RelativeLayout myRelativeLayout = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams lps1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myRelativeLayout.setLayoutParams(lps1);
        myRootView.addView(myRelativeLayout);

        // add vp need to RelativeLayout
        ViewPager main_vp = new ViewPager(getActivity());
        LinearLayout.LayoutParams lps2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        main_vp.setLayoutParams(lps2);
        myRelativeLayout.addView(main_vp);

        //add point need to RelativeLayout
        main_ll = new LinearLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        main_ll.setLayoutParams(rparams);
        main_ll.setGravity(Gravity.CENTER);
        myRelativeLayout.addView(main_ll);

        // Adds one 30x30 px dot with 10 px margins for each image, so the dot count follows
        // images.length.
        for (int i = 0; i < images.length; i++) {
            View view = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 30);
            params.setMargins(10, 10, 10, 10);
            view.setBackgroundResource(R.drawable.start_selsect);
            view.setLayoutParams(params);
            main_ll.addView(view);
        }
        // Marks dot 0 as selected to agree with index = 0.
        main_ll.getChildAt(0).setSelected(true);

        //regiser vp need to adpter
        Myadapter adapter = new Myadapter();
        main_vp.setAdapter(adapter);
        main_vp.addOnPageChangeListener(this);
        // 1073741820 / 4 = 268435455 with no remainder, so the start page maps to image 0. It also
        // leaves about a billion pages to swipe back through on the left.
        main_vp.setCurrentItem(1073741820);
    }

    //for photo bitmap
    public static Bitmap decodeSampledBitmapFromResource( Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource (res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Doubles the factor while halving the image still stays at or above the request in both
     * dimensions. Example: 2000x1000 against 500x250 gives halves of 1000x500, factor 1→2→4, and
     * stops since 1000/8 < 500. An image already within bounds returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Clears the old dot before selecting the new one; index then records the new dot for the
        // next change.
        main_ll.getChildAt(index).setSelected(false);
        main_ll.getChildAt(position%4).setSelected(true);
        index = position%4;
        main_ll.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    /**
     * Serves the four prebuilt ImageViews for any position. The views themselves are the page
     * keys, so isViewFromObject compares by identity.
     */
    class Myadapter extends PagerAdapter {
        public Myadapter(){
            // Runs inside makeDisplay, after viewWidth and viewHeight are set, so the bitmaps
            // decode at the fragment's measured size.
            for (int i = 0;i<images.length;i++){
                ImageView iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setImageBitmap(decodeSampledBitmapFromResource(getResources(), images[i],viewWidth,viewHeight));
                listOfView.add(iv);
            }
        }

        @Override
        public int getCount() {
            // A count of Integer.MAX_VALUE makes swiping practically endless; position % 4 folds
            // every page onto the four views.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                // Only four views serve all positions, and the pager keeps neighbouring pages
                // attached, so a view may still sit under a parent. It is detached before being
                // added again. Any exception is swallowed, and the same view is still returned as
                // the key.
                if(listOfView.get(position%4).getParent() ==null) {
                    ((ViewPager)container).addView(listOfView.get(position%4),0);
                }else {
                    ((ViewGroup)listOfView.get(position%4).getParent()).removeView(listOfView.get(position%4));
                    ((ViewPager) container).addView(listOfView.get(position % 4), 0);
                }
            }catch (Exception e) {
            }
            return listOfView.get(position%4);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the shared view for this slot, found by the same position % 4 mapping.
            container.removeView(listOfView.get(position%4));
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
