/*
 * Plain holder that pairs a city name with its list of DistrictModel entries, with getters,
 * setters and a toString that prints both.
 */
package com.dranovel.market.view;

import java.util.List;

public class CityModel {
	private String name;
	private List<DistrictModel> districtList;
	
	public CityModel() {
		super();                          
	}
	
	public CityModel(String name, List<DistrictModel> districtList) {
		
		this.name = name;
		// The list reference is stored as passed, so later changes to the caller's list show
		// through getDistrictList.
		this.districtList = districtList;
		
	}
	
	public String getName() { 
		return name;           
	}
	
	public void setName(String name) {                    
		this.name = name;
	}
	
	public List<DistrictModel> getDistrictList() {
		return districtList;
	}
	
	public void setDistrictList(List<DistrictModel> districtList) {
		this.districtList = districtList;
	}

	@Override
	public String toString() {
		return "CityModel [name=" + name + ", districtList=" + districtList
				+ "]";
	}
}
