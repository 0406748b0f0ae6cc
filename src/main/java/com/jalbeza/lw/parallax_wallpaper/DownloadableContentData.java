/*
 * Mutable record for one downloadable content item: access, category, key, type, thumbnail URL,
 * list index, rank, a string-to-string content map, two long time values and a test flag. It has a
 * no-argument constructor with getters and setters for every field. It also has an all-fields
 * constructor and a toString that prints each field.
 */
package com.jalbeza.lw.parallax_wallpaper;

import java.util.Map;

public class DownloadableContentData
{
	/**
	 * Fields are package-private, so same-package code can read or write them without the setters.
	 */
	String access, category, key, templateThumbUrl, type;
	int listIndex, rank;
	/**
	 * Both the setter and the full constructor store the caller's map by reference, so later
	 * changes to that map show up here.
	 */
	Map<String, String> content;

	long timestamp, date;

	boolean testContent;

	public DownloadableContentData()
	{ }

	public String getAccess()
	{
		return access;
	}

	public String getCategory()
	{
		return category;
	}

	public Map<String, String> getContent()
	{
		return content;
	}

	public long getDate()
	{
		return date;
	}

	public String getKey()
	{
		return key;
	}

	public int getListIndex()
	{
		return listIndex;
	}

	public int getRank()
	{
		return rank;
	}

	public String getTemplateThumbUrl()
	{
		return templateThumbUrl;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public String getType()
	{
		return type;
	}

	public boolean isTestContent()
	{
		return testContent;
	}

	public void setAccess(String access)
	{
		this.access = access;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public void setContent(Map<String, String> content)
	{
		this.content = content;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setListIndex(int listIndex)
	{
		this.listIndex = listIndex;
	}

	public void setRank(int rank)
	{
		this.rank = rank;
	}

	public void setTemplateThumbUrl(String templateThumbUrl)
	{
		this.templateThumbUrl = templateThumbUrl;
	}

	public void setTestContent(boolean testContent)
	{
		this.testContent = testContent;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return "DownloadableContentData{" +
			"access='" + access + '\'' +
			", category='" + category + '\'' +
			", key='" + key + '\'' +
			", listIndex=" + listIndex +
			", rank=" + rank +
			", content=" + content +
			", templateThumbUrl='" + templateThumbUrl + '\'' +
			", testContent=" + testContent +
			", timestamp=" + timestamp +
			", date=" + date +
			", type='" + type + '\'' +
			'}';
	}

	/**
	 * Parameter order differs from field declaration order. timestamp and date are adjacent longs,
	 * so swapping them still compiles.
	 */
	public DownloadableContentData(String access, String category, String key, int listIndex, int rank, Map<String, String> content, String templateThumbUrl, boolean testContent, long timestamp, long date, String type)
	{
		this.access = access;
		this.category = category;
		this.key = key;
		this.listIndex = listIndex;
		this.rank = rank;
		this.content = content;
		this.templateThumbUrl = templateThumbUrl;
		this.testContent = testContent;
		this.timestamp = timestamp;
		this.date = date;
		this.type = type;
	}
}
