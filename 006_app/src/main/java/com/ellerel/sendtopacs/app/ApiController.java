/*
 * Exposes the /api routes only when ApiCondition matches, that is when both API credential
 * properties are set. The two GET routes return view names, which resolve under the
 * classpath:/public/ Thymeleaf prefix that App sets. Each POST route passes the raw request body
 * to a static ApiServices method and returns that method's result as JSON with status 200.
 */
package com.ellerel.sendtopacs.app;

import com.ellerel.sendtopacs.api.client.ApiServices;

import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
@RequestMapping(value = "/api")
@Conditional(ApiCondition.class)
public class ApiController {

    @GetMapping(value = "/")
    public ModelAndView index() {
        return new ModelAndView("api/index");
    }

    @GetMapping(value = "/api.html")
    public ModelAndView apiInfo() {
        return new ModelAndView("api/api");
    }

    /**
     * This route and /convertsend declare no consumes restriction, so they accept the body
     * whatever its content type.
     */
    @PostMapping(value = "/worklist", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> worklist(@RequestBody String jsonStringData) {
        return new ResponseEntity<>(ApiServices.worklist(jsonStringData), HttpStatus.OK);
    }

    @PostMapping(value = "/convertsend", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> convertAndSend(@RequestBody String jsonStringData) {
        return new ResponseEntity<>(ApiServices.convertDicomSend(jsonStringData), HttpStatus.OK);
    }

    /**
     * Only requests that declare a JSON content type reach this handler.
     */
    @PostMapping(path = "/echo", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> getEcho(@RequestBody String jsonStringData) {
        return new ResponseEntity<>(ApiServices.makeEcho(jsonStringData), HttpStatus.OK);
    }

}
