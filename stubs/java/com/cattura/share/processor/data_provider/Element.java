// Stand-in for the host API's base of all data elements (the host API is not served by any registry).
package com.cattura.share.processor.data_provider;

public abstract class Element
{
    public enum TYPE
    {
        ASSET, TABLE_OF_CONTENTS_ENTRY, SCENE_CHANGE_ENTRY, METADATA
    }

    private String _id;
    private String _name;

    public String getID()
    {
        return _id;
    }

    public void setID(String id)
    {
        _id = id;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }
}
