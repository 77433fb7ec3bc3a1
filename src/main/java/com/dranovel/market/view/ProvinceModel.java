/*
 * Plain data holder that pairs a province name with its list of CityModel entries. The
 * constructors and setters store the references they are given, with no checks.
 */
package com.dranovel.market.view;

import java.util.List;

/**
 * provincial model
 */
public class ProvinceModel {

	/**
	 * name
	 */
	private String name;
	/**
	 * city list
	 */
	private List<CityModel> cityList;

	public ProvinceModel() {
		super();
	}

	public ProvinceModel(String name, List<CityModel> cityList) {
		super();
		this.name = name;
		this.cityList = cityList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<CityModel> getCityList() {
		return cityList;
	}

	public void setCityList(List<CityModel> cityList) {
		this.cityList = cityList;
	}

	@Override
	public String toString() {
		// The city list is printed through List.toString, which calls each CityModel's toString.
		return "ProvinceModel [name=" + name + ", cityList=" + cityList + "]";
	}
}
