/*
 * Handles the switch's configuration POSTs. The form-encoded body is copied onto a new
 * ConfigurationModel through its setters, and the model's getModelData gives the view name
 * returned to Spring MVC. A second endpoint echoes the request's CSRF token back.
 */
package com.syratec.voiceConfigurationService.controller.configuration;

import com.syratec.voiceConfigurationService.controller.ControllerManager;
import com.syratec.voiceConfigurationService.model.configuration.ConfigurationModel;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping("/configuration")
public class ConfigurationController {

    @RequestMapping(method = RequestMethod.POST)
    public String handleConfigurationContoller(@RequestBody String payload, Map<String, Object> model) {
        Logger logger = LoggerFactory.getLogger(ConfigurationController.class);
        logger.info("In handleConfigurationContoller");
        ConfigurationModel configModel = new ConfigurationModel();
        // Keys go through toCamel, so a key "key_name" calls setKeyName("…") if the model declares
        // it.
        ControllerManager.instance().setClassMethods(payload, configModel);
        return configModel.getModelData(model);
    }
    
    @RequestMapping(value = "/v1/csrf",method = RequestMethod.POST)
    @ResponseBody
    public String csrf(HttpServletRequest request) {
        
        // This path is not in the CSRF ignore list, whose patterns match exact paths, so a request
        // reaches here only with a valid token. A missing parameter yields "Valid csrf null".
        String token = request.getParameter("_csrf");
        return "Valid csrf "+ (token == null ? null : HtmlUtils.htmlEscape(token));
    }

}
