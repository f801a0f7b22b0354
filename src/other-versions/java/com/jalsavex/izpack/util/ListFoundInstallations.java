/*
 * Publishes the paths in the foundInstallations attribute as numbered variables subDir.0 to
 * subDir.99, each holding the last name element of its path. It also registers an existence
 * condition for every slot so panels can test which slots are filled. Slots past the list's size
 * are removed, so a shorter list leaves no old entries behind.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelAction;
import com.izforge.izpack.installer.PanelActionConfiguration;
import com.izforge.izpack.rules.VariableExistenceCondition;
import com.izforge.izpack.util.AbstractUIHandler;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

public class ListFoundInstallations implements PanelAction {
	@Override
	public void executeAction(AutomatedInstallData idata, AbstractUIHandler ah) {
		List<Path> foundInstallations = (List<Path>) idata.getAttribute("foundInstallations");			
		
		
		Properties vars = idata.getVariables();
		
		for (int i = 0; i < 100; i++) {		
			if ( i < foundInstallations.size()) {
				
				idata.setVariable("subDir." + i, foundInstallations.get(i).getFileName().toString());
			} else {	
				// Removing straight from the Properties clears values left by an earlier run; with
				// 3 paths, subDir.3 to subDir.99 are dropped.
				if ( vars.containsKey("subDir." + i)) {
					vars.remove("subDir." + i);
				}
			}
			
			 // Runs for every slot, filled or not, adding the condition izpack.input.subDir.i.
			 createBuiltInVariableConditions("subDir." + i, idata);	
		}	
		
	} 

	@Override
	public void initialize(PanelActionConfiguration pac) {

	} 
	
	private void createBuiltInVariableConditions(String variable, AutomatedInstallData idata) {
		 
        VariableExistenceCondition variableCondition = new VariableExistenceCondition();
        variableCondition.setId("izpack.input." + variable);
        variableCondition.setInstalldata(idata);
        variableCondition.setVariable(variable);
       
        idata.getRules().addCondition(variableCondition);
 
	}
	 
}
