/*
 * Handles POST requests to /directory by offering the raw SOAP body to each directory model, in
 * the order DirectoryModelManager lists them. ControllerManager binds the message to a model. The
 * first model whose isModel() then returns true picks the exec model registered under its class
 * name, and that exec model's getModelData fills the Spring model and returns the view name.
 */
package com.syratec.voiceConfigurationService.controller.directory;

import com.syratec.voiceConfigurationService.controller.ControllerManager;
import com.syratec.voiceConfigurationService.model.directory.DirectoryExecModelInterface;
import com.syratec.voiceConfigurationService.model.directory.DirectoryModelInterface;
import com.syratec.voiceConfigurationService.model.directory.DirectoryModelManager;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/directory")
public class DirectoryController
{
	@RequestMapping(method = RequestMethod.POST)
	public String handleDirectoryContoller(@RequestBody String soapMessage, Map<String, Object> model)
	{
		for(DirectoryModelInterface directoryModel: DirectoryModelManager.instance().getModels())
		{
			ControllerManager.instance().setClassMethods(soapMessage, directoryModel);
		
			if(directoryModel.isModel())
			{
				DirectoryExecModelInterface directoryExecModel = DirectoryModelManager.instance().getExecModel(directoryModel.className());
				return directoryExecModel.getModelData(directoryModel, model);
			}
		}
		
		// No model claimed the message, so an empty view name is returned.
		return "";
	}
}
