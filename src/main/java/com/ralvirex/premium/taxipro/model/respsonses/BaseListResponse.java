package com.ralvirex.premium.taxipro.model.respsonses;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the responses that read a list, one item per element of the list array
 * ("Content" unless setListName changes it). parse fills current, the item being read.
 */
public abstract class BaseListResponse<T> extends BaseResponse
{
    protected List<T> list;
    protected T       current;

    protected abstract T getNewItem ();

    @Override
    protected void initialise ()
    {
        list = new ArrayList<T> ();
    }

    @Override
    public void addListItem ()
    {
        current = getNewItem ();
        list.add (current);
    }
}
