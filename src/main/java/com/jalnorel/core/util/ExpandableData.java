package com.jalnorel.core.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a class to hold expandable data structure
 */
public class ExpandableData
{
    /**
     * Stays null with the default constructor or an empty JSON object, so callers of getGroups
     * must handle null.
     */
    private List<ExpandableDataGroup> mGroups;

    /**
     * Expandable data group item
     */
    public class ExpandableDataItem
    {
        private int mIndex;

        private String mCode;

        private String mName;

        /**
         * Defaults to false and is not set by either constructor.
         */
        private boolean mSelected;

        /**
         * Constructor class
         */
        public ExpandableDataItem() { }

        /**
         * Constructor class
         */
        public ExpandableDataItem(int index, String code, String name)
        {
            mIndex = index;
            mCode = code;
            mName = name;
        }

        /**
         * Returns item index value
         * @return The item index value
         */
        public int getIndex()
        {
            return mIndex;
        }

        /**
         * Returns item code value
         * @return The item code value
         */
        public String getCode()
        {
            return mCode;
        }

        /**
         * Returns item name value
         * @return The item name value
         */
        public String getName()
        {
            return mName;
        }

        /**
         * Returns item selected state
         * @return True if item is selected, false otherwise
         */
        public boolean isSelected() { return mSelected; }

        /**
         * Sets item selected state
         * @param selected Item selected state value to set
         */
        public void setSelected(boolean selected) { mSelected = selected; }

        @Override
        public String toString()
        {
            return mName;
        }
    }

    /**
     * Expandable data group
     */
    public class ExpandableDataGroup
    {
        private String mCode;

        private String mName;

        private String mBanner;

        /**
         * Only the two-argument constructor creates this list; with the no-argument constructor
         * getItems returns null.
         */
        private List<ExpandableDataItem> mItems;

        /**
         * Constructor class
         */
        public ExpandableDataGroup() { }

        /**
         * Constructor class
         */
        public ExpandableDataGroup(String code, String name)
        {
            mCode = code;
            mName = name;
            mItems = new ArrayList<>();
        }

        /**
         * Returns group code value
         * @return The group code value
         */
        public String getCode()
        {
            return mCode;
        }

        /**
         * Returns group name value
         * @return The group name value
         */
        public String getName()
        {
            return mName;
        }

        /**
         * Returns group banner value
         * @return The group banner value
         */
        public String getBanner()
        {
            return mBanner;
        }

        /**
         * Sets group banner value
         * @param banner The group banner value
         */
        public void setBanner(String banner)
        {
            mBanner = banner;
        }

        /**
         * Returns item collection
         * @return The item collection
         */
        public List<ExpandableDataItem> getItems()
        {
            return mItems;
        }

        @Override
        public String toString()
        {
            return mName;
        }
    }


    /**
     * Constructor class
     */
    public ExpandableData() { }

    /**
     * Constructor class
     * @param groups The group collection
     */
    public ExpandableData(List<ExpandableDataGroup> groups)
    {
        mGroups = groups;
    }

    /**
     * Constructor class
     * @param jsonObject The JSON object
     */
    public ExpandableData(JSONObject jsonObject) throws JSONException
    {
        // Validate object
        if(jsonObject == null || jsonObject.length() == 0)
            return;

        // Initialise group collection
        mGroups = new ArrayList<>();

        // Parsing index
        int parsingIndex = 0;

        // Import group data
        for(int familyIndex = 0; familyIndex < jsonObject.length(); familyIndex++)
        {
            // Read the JSON objects
            JSONObject familyObject = jsonObject.getJSONObject(jsonObject.names().getString(familyIndex));

            // Add the group
            ExpandableDataGroup dataGroup = new ExpandableDataGroup(familyObject.getString("Code"), familyObject.getString("Name"));

            // Add the family banner
            if(familyObject.has("Banner"))
                dataGroup.setBanner(familyObject.getString("Banner"));

            // Add the values
            JSONObject itemObject = familyObject.getJSONObject("Values");
            for(int itemIndex = 0; itemIndex < itemObject.length(); itemIndex++)
            {
                // Read the code and name
                String itemCode = itemObject.names().getString(itemIndex);
                // Each Values entry maps an item code to its name; a non-string value is coerced
                // by getString.
                String itemName = itemObject.getString(itemCode);

                // Add the item
                ExpandableDataItem dataItem = new ExpandableDataItem(parsingIndex, itemCode, itemName);
                dataGroup.getItems().add(dataItem);
                parsingIndex++;
            }

            // Add the data group
            mGroups.add(dataGroup);
        }
    }

    /**
     * Returns group data collection
     * @return The group data collection
     */
    public List<ExpandableDataGroup> getGroups()
    {
        return mGroups;
    }
}
