/*
 * Holds the data for one list row (icon resource, name, category, switch and install fields, and
 * package name) plus a one-way flag marking the cell as a section header. Cells sort by category
 * alone.
 */
package com.valvator.applications.chronometer;

public class ListCell implements Comparable<ListCell>
{

	private int iconResId;
	private String name;
	private String category;
	private Boolean showSwitch;
	private String showInstall;
	private String package_name;
	private boolean isSectionHeader;

	public ListCell(int iconResId, String name, String category, Boolean showSwitch, String showInstall, String package_name)
	{
		this.iconResId = iconResId;
		this.name = name;
		this.category = category;
		this.showSwitch = showSwitch;
		this.showInstall = showInstall;
		this.package_name = package_name;
		this.isSectionHeader = false;
	}

	public int getIconResId()
	{
		return iconResId;
	}

	public String getName()
	{
		return name;
	}

	public String getCategory()
	{
		return category;
	}

	public Boolean getShowSwitch()
	{
		return showSwitch;
	}

	public String getShowInstall()
	{
		return showInstall;
	}

	public String getPackageName()
	{
		return package_name;
	}

	/**
	 * Once set, the header flag cannot be cleared.
	 */
	public void setToSectionHeader()
	{
		this.isSectionHeader = true; 
	}

	public boolean isSectionHeader()
	{
		return isSectionHeader;
	}

	/**
	 * Orders by the category string only, so cells in the same category compare equal regardless
	 * of name; a null category on either side throws NullPointerException.
	 */
	@Override public int compareTo(ListCell other)
	{
		return category.compareTo(other.category);
	}

}
