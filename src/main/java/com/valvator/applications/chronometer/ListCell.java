package com.valvator.applications.chronometer;

/**
 * One row of a list. Rows sort by category only, so rows in the same category compare as equal.
 */
public class ListCell implements Comparable<ListCell>
{

	private int image_name;
	private String name;
	private String category;
	private Boolean switch_label;
	private String b_install;
	private String package_name;
	private boolean isSectionHeader;

	public ListCell(int image_name, String name, String category, Boolean switch_label, String b_install, String package_name)
	{
		this.image_name = image_name;
		this.name = name;
		this.category = category;
		this.switch_label = switch_label;
		this.b_install = b_install;
		this.package_name = package_name;
		this.isSectionHeader = false;
	}

	public int getImage_name()
	{
		return image_name;
	}

	public String getName()
	{
		return name;
	}

	public String getCategory()
	{
		return category;
	}

	public Boolean getSwitch()
	{
		return switch_label;
	}

	public String getButton()
	{
		return b_install;
	}

	public String getPackageName()
	{
		return package_name;
	}

	public void setToSectionHeader()
	{
		this.isSectionHeader = true; 
	}

	public boolean isSectionHeader()
	{
		return isSectionHeader;
	}

	@Override public int compareTo(ListCell other)
	{
		// Throws NullPointerException if either category is null.
		return category.compareTo(other.category);
	}

}
