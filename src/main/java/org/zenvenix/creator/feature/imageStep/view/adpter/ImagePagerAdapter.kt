/*
 * Supplies a ViewPager with one large image page per ImageItemData and notifies the pager after
 * every list change. Each page is inflated on demand. The item's imagePath is parsed as a Uri, and
 * only its path part is handed to ImageLoader as a File. Because getItemPosition returns
 * POSITION_NONE, each notify makes the pager discard and rebuild its existing pages, so pages
 * shifted by an insert or removal are redrawn.
 */
package org.zenvenix.creator.feature.imageStep.view.adpter

import GarroNia.OPEN_BRACE.ImageLoader
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import java.io.File
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.ImageItemData

class ImagePagerAdapter(context: Context) : PagerAdapter() {
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var context: Context
    private var images: ArrayList<ImageItemData>

    /**
     * An empty list is ignored and does not trigger a refresh. Other items are appended after the
     * existing ones.
     */
    fun addImages(imageList: ArrayList<ImageItemData>) {
        if (!imageList.isEmpty()) {
            images.addAll(imageList)
            notifyDataSetChanged()
        }
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later add, remove and insert
     * calls modify that same list.
     */
    fun setImages(imageList: ArrayList<ImageItemData>) {
        images = imageList
        notifyDataSetChanged()
    }

    /**
     * position must be in 0 until count; removeAt throws IndexOutOfBoundsException otherwise. For
     * insertImage, position may also equal the count, which appends the item.
     */
    fun removeImage(position: Int) {
        images.removeAt(position)
        notifyDataSetChanged()
    }

    fun insertImage(item: ImageItemData, position: Int) {
        images.add(position, item)
        notifyDataSetChanged()
    }

    init {
        this.context = context
        images = ArrayList()
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.ipsdk_gallery_large_view, container, false)
        val imageUri = Uri.parse(images[position].imagePath)
        val ivSliderImage = view.findViewById<AppCompatImageView>(R.id.iv_step_image)
        imageUri.path?.let { path ->
            ImageLoader.loadImage(
                context,
                ivSliderImage,
                File(path)
            )
        }
        container.addView(view, 0)
        // The page view itself is the key object. isViewFromObject matches it with ==, and
        // destroyItem casts it back.
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast requires the root of ipsdk_gallery_large_view to be a ConstraintLayout.
        container.removeView(`object` as ConstraintLayout)
    }

    // Forces every page to be recreated on notifyDataSetChanged
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
