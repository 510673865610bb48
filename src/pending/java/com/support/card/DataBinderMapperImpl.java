/*
 * Acts as a data-binding mapper with no layouts of its own: both getDataBinder overloads return
 * null, getLayoutId returns 0 for every tag, and convertBrIdToString knows only id 0.
 * collectDependencies returns the base adapters mapper as its single dependency for the binding
 * library to consult.
 */
package com.support.card;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray requiredTagIds;

  static  {
    // Created empty, so get on it returns the default 0 and the tag checks below never throw.
    requiredTagIds = new SparseIntArray(0);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component,  View view,  int layoutId) {
    if (requiredTagIds.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component,  View[] views,  int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if (views == null || views.length == 0) {
      return null;
    }
    if (requiredTagIds.get(layoutId) > 0) {
      if (views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpBrName = BrNameHolder.brNames.get(localId);
    return tmpBrName;
  }

  @Override
  public int getLayoutId( String tag) {
    // A null tag maps to 0, the same value an unknown tag gets.
    if (tag == null) {
      return 0;
    }
    Integer tmpBr = LayoutIdHolder.layoutIds.get(tag);
    if (tmpBr == null) {
      return 0;
    }
    return tmpBr;
  }

  /**
   * As static nested classes, these holders build their maps only when the class is first used.
   */
  private static class BrNameHolder {
    static final SparseArray<String> brNames;

    static  {
      brNames = new SparseArray<String>(1);
      // Id 0 maps to "_all"; any other id gets null from SparseArray.get.
      brNames.put(0, "_all");
    }
  }

  private static class LayoutIdHolder {
    static final HashMap<String, Integer> layoutIds;

    static  {
      layoutIds = new HashMap<String, Integer>(0);
    }
  }
}
