package com.ellerel.sendtopacs.app;

import com.ellerel.sendtopacs.api.settings.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@SpringBootApplication
public class App {

    public static void main(String[] args) {
        if (AppInstaller.runCommand(Arrays.asList(args))) {
            // close app
            System.exit(0);
            return;
        }
        Map<String, Object> props = new HashMap<>();
        props.put("endpoints.enabled", false);
        props.put("spring.main.banner-mode", "off");
        props.put("server.error.whitelabel.enabled", false);
        props.put("spring.thymeleaf.prefix", "classpath:/public/");
        props.put("spring.mvc.throw-exception-if-no-handler-found", true);
        props.put("spring.resources.add-mappings", false);
        // GET /close exits inside its own request, which a graceful shutdown would wait 30 s for
        props.put("server.shutdown", "immediate");
        // Spring reads the station's config file as well; its server.port wins over this default
        props.put("server.port", 8086);
        props.put("spring.config.additional-location", "optional:file:" + Config.getConfigPath());

        SpringApplicationBuilder app = new SpringApplicationBuilder();
        app.sources(App.class);
        app.properties(props);
        app.run(args);
    }

}
