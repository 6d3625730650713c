/*
 * Serves tab fragments and titles in the order addPage adds them. Titles and fragments share
 * indexes, so addPage keeps both lists the same length.
 */
package GarroNia.OPEN_BRACE

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {
    private val fragments: ArrayList<Fragment> = ArrayList()
    private val titles: ArrayList<String> = ArrayList()

    /**
     * Clearing does not tell the pager; call notifyDataSetChanged afterwards.
     */
    fun clearPages() {
        fragments.clear()
        titles.clear()
    }

    fun addPage(title: String, fragment: Fragment) {
        titles.add(title)
        fragments.add(fragment)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
