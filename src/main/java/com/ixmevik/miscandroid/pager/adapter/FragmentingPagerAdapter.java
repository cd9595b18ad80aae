package com.ixmevik.miscandroid.pager.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * items and fragments are parallel lists, with index i pairing an item with its fragment. Both are
 * public, so callers must keep them in step.
 */
public abstract class FragmentingPagerAdapter<T> extends FragmentPagerAdapter
{
	public List<T> items = new ArrayList<T>();
	public List<Fragment> fragments = new ArrayList<Fragment>();

	public FragmentingPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position)
	{
		return fragments.isEmpty() ? null : fragments.get(position);
	}

	@Override
	public int getItemPosition(Object object)
	{
		// A fragment no longer in the list reports POSITION_NONE, so the pager drops it after
		// notifyDataSetChanged.
		int p = fragments.indexOf(object);
		if (p == -1)
		{
			p = POSITION_NONE;
		}
		return p;
	}

	@Override
	public long getItemId(int position)
	{
		// FragmentPagerAdapter tags each fragment with this id. It follows the fragment, so after a
		// removal the pages behind it find their own fragments again.
		return System.identityHashCode(fragments.get(position));
	}

	@Override
	public int getCount()
	{
		return fragments.size();
	}

	public void remove(int index)
	{
		items.remove(index);
		Fragment fragToRemove = fragments.remove(index);

		FragmentManager manager = fragToRemove.getFragmentManager();
		// Also remove the fragment from its fragment manager, if attached
		if (manager != null)
		{
			FragmentTransaction trans = manager.beginTransaction();
			trans.remove(fragToRemove);
			// Allowing state loss lets a removal go through even after the activity state has been
			// saved.
			trans.commitAllowingStateLoss();
		}
	}

	public void add(T item)
	{
		Fragment frag = getFragmentForItem(item);

		// A null fragment skips the item entirely, keeping both lists aligned.
		if (frag != null)
		{
			items.add(item);
			fragments.add(frag);
		}
	}

	public abstract Fragment getFragmentForItem(T item);

	public void clean()
	{
		// Removing from last to first keeps the remaining indices valid.
		for (int i = getCount() - 1; i >= 0; i--)
		{
			remove(i);
		}
	}
}
