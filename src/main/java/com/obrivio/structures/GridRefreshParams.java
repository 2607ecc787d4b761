package com.obrivio.structures;

/**
 * The template alias, grid and reservation of the last loadAndProcessTemplate, used again by
 * gridRefreshed to reload that template.
 */
public class GridRefreshParams
{
	public String alias;
	public String gridId;
	public String resId;
}
