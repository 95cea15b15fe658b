/*
 * Turns a JSON API reply into a response object: fromJSON hands JSON.parse one handler, which
 * sends every event through parseBase. parseBase calls initialise once, calls addListItem when a
 * new element of the list array starts, reads the shared status and message fields itself, and
 * passes all other names to the subclass's parse.
 */
package com.ralvirex.premium.taxipro.model.respsonses;

import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.JSON;
import com.ralvirex.premium.taxipro.model.entities.ResponseMessage;

/**
 * Base class to parse JSON API responses
 *
 */
public abstract class BaseResponse
{
    private boolean                        success;
    private ResponseMessage                message;
    private boolean                        initialised;
    /**
     * Index of the list element seen last. Starting at -1 makes the first element, index 0, count
     * as a new element.
     */
    private int                            lastIndex = -1;
    private String                         listName  = "Content";

    private Action<JSON.JSONParseEvent>    parseHandler;

    public BaseResponse ()
    {
        parseHandler = new Action<JSON.JSONParseEvent> ()
        {
            @Override
            public void run (JSON.JSONParseEvent value)
            {
                parseBase (value);
            }
        };
    }

    public boolean isSuccess ()
    {
        return success;
    }

    public void setSuccess (boolean success)
    {
        this.success = success;
    }

    public ResponseMessage getMessage ()
    {
        return message;
    }

    public void setMessage (ResponseMessage message)
    {
        this.message = message;
    }

    public void fromJSON (String json)
    {
        JSON.parse (json, parseHandler);
    }

    private void parseBase (JSON.JSONParseEvent event)
    {
        String name = event.getName ();
        String value = event.getValue () != null ? event.getValue ().toString () : null;
        String parent = event.getArrayName ();

        // Runs initialise before the first event is dispatched, so subclass objects exist when
        // parse first writes to them. The flag is never reset, so this happens once per instance.
        if (!initialised)
        {
            initialised = true;
            initialise ();
        }

        // Events from elements 0, 0, 1 of the list array call addListItem twice, once at each
        // index change. Each element's fields therefore land on the item created for that element.
        if (parent != null && parent.equals (listName) && lastIndex != event.getArrayIndex ())
        {
            lastIndex = event.getArrayIndex ();
            addListItem ();
        }

        // Only a top-level Status sets success, and only exactly SUCCESS gives true. A Status
        // inside an array falls through to parse, which is how list items receive their own
        // status.
        if (parent == null && name.equals ("Status"))
        {
            success = value.equals ("SUCCESS");
        }
        else if (name.equals ("Code"))
        {
            // Code, Details and Summary never reach parse. Inside Messages they fill one shared
            // message, created on first use, so later entries overwrite earlier ones.
            if (parent.equals ("Messages"))
            {
                if (message == null)
                {
                    message = new ResponseMessage ();
                }
                message.setCode (value);
            }
        }
        else if (name.equals ("Details"))
        {
            if (parent.equals ("Messages"))
            {
                if (message == null)
                {
                    message = new ResponseMessage ();
                }
                message.setDetails (value);
            }
        }
        else if (name.equals ("Summary"))
        {
            if (parent.equals ("Messages"))
            {
                if (message == null)
                {
                    message = new ResponseMessage ();
                }
                message.setSummary (value);
            }
        }
        else
        {
            parse (event);
        }
    }

    protected String getListName ()
    {
        return listName;
    }

    protected void setListName (String listName)
    {
        this.listName = listName;
    }

    protected abstract void initialise ();

    public abstract void parse (JSON.JSONParseEvent event);

    public abstract void addListItem ();
}
