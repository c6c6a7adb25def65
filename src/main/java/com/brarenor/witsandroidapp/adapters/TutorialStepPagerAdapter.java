/*
 * Supplies ViewPager pages for a tutorial, one tutorial_step_screen view per TutorialStepModel.
 * instantiateItem inflates a page and fills its title, description, image and bottom background
 * from the model at that position. It then adds the page to the container and returns the view
 * itself as the page key. isViewFromObject compares against that view, and destroyItem removes it
 * again.
 */
package com.brarenor.witsandroidapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.modelClasses.TutorialStepModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class TutorialStepPagerAdapter extends PagerAdapter {

    Context context;
    ArrayList<TutorialStepModel> tutorialStepModels;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    private LayoutInflater inflater;

    public TutorialStepPagerAdapter(Context c, ArrayList<TutorialStepModel> tutorialStepModels) {
        this.context = c;
        this.tutorialStepModels = tutorialStepModels;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();

        // No placeholder images are set, so the image view stays as inflated until loading
        // finishes; images are cached in memory and on disk and decoded as RGB_565.
        options = new DisplayImageOptions.Builder()

                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return tutorialStepModels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the container by hand further down.
        View itemView = inflater.inflate(R.layout.tutorial_step_screen, container, false);

        // Locate the ImageView in tutorial_step_screen.xml
        ImageView img = (ImageView) itemView.findViewById(R.id.highlights_image);

        TextView tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        TextView tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
        LinearLayout llBottom = (LinearLayout) itemView.findViewById(R.id.llBottom);


        tvTitle.setText(tutorialStepModels.get(position).getTitle());
        tvDescription.setText(tutorialStepModels.get(position).getDescription());
        imageLoader.displayImage("drawable://" + tutorialStepModels.get(position).getImageTutorial(), img, options);



        // getBackground must return a drawable resource id; Resources.getDrawable throws
        // Resources.NotFoundException for an id it does not know.
        llBottom.setBackground(context.getResources().getDrawable(tutorialStepModels.get(position).getBackground()));


        // Add tutorial_step_screen.xml to ViewPager
        container.addView(itemView, 0);

        return itemView;
    }

}
