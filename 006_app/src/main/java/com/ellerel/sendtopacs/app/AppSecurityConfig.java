/*
 * Builds the Spring Security setup for the app. An address allow-list guards every path. Paths
 * under /api also need HTTP Basic credentials when both api.username and api.password are set;
 * otherwise /api is closed entirely. authManager registers that single in-memory user, and
 * filterChain wires the allow-list, the Basic login and that manager together. Both refusals and
 * missing logins become one JSON 403 reply through setForbiddenError.
 */
package com.ellerel.sendtopacs.app;

import com.ellerel.utils.Common;
import com.ellerel.utils.ObjectUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration
@EnableWebSecurity
@EnableAutoConfiguration(exclude = ErrorMvcAutoConfiguration.class)
public class AppSecurityConfig
{
    /**
     * Source of the api.* settings read by the bean methods below.
     */
    private Environment env;

    public AppSecurityConfig(Environment env)
    {
        this.env = env;
    }

    @Bean
    public PasswordEncoder passwordEncoder()
    {
        // Hashes are stored with an id prefix naming the algorithm (bcrypt by default), and
        // matching reads that prefix back to pick the algorithm.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    @Bean
    public AuthenticationManager authManager(HttpSecurity http) throws Exception
    {
        // The shared builder belongs to this HttpSecurity; when the credentials are missing it is
        // built with no users, and filterChain then denies /api anyway.
        AuthenticationManagerBuilder authenticationManagerBuilder = http.getSharedObject(AuthenticationManagerBuilder.class);
        String userName = env.getProperty("api.username");
        String userPass = env.getProperty("api.password");
        // This test must stay the same as apiAuthEnabled in filterChain, or a user could exist
        // while /api is closed, or /api could open with no user to log in as.
        if (Common.isNotBlank(userName) && Common.isNotBlank(userPass))
        {
            // no parent: the shared builder's parent is this bean, so bad credentials looped into it
            authenticationManagerBuilder
               .parentAuthenticationManager(null)
               .inMemoryAuthentication()
               .withUser(userName)
               .password(passwordEncoder().encode(userPass))
               .roles("API_USER");
        }
        return authenticationManagerBuilder.build();
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http, AuthenticationManager authManager) throws Exception
    {
        // The allow-list is read once here, when the chain is built, and the lambdas below capture
        // this set.
        final Set<String> ipList = getAllowIps();
        final boolean apiAuthEnabled = Common.isNotBlank(env.getProperty("api.username"))
                                       && Common.isNotBlank(env.getProperty("api.password"));
        // No CSRF token: the clients are not browsers; a browser's cross-origin request is refused by
        // the CORS configuration below
        http.csrf(configurer -> configurer.disable())
            .formLogin(configurer -> configurer.disable())
            .anonymous(configurer -> configurer.disable())
            .cors(cors -> corsConfigurationSource())
            .authorizeHttpRequests(registry -> {
                registry.requestMatchers("/error")
                        .permitAll();
                // Preflight OPTIONS requests, including those under /api, need only an allowed
                // address, since browsers send them without credentials.
                registry.requestMatchers(HttpMethod.OPTIONS, "/**")
                        .access((authentication, context) -> {
                            return new AuthorizationDecision(NetUtils.ipInRange(ipList, context.getRequest().getRemoteAddr()));
                        });
                if (apiAuthEnabled)
                {
                    // Both checks must pass: a listed address and a successful Basic login.
                    registry.requestMatchers("/api/**")
                            .access((authentication, context) -> {
                                return new AuthorizationDecision(NetUtils.ipInRange(ipList, context.getRequest().getRemoteAddr())
                                                                 && authentication.get().isAuthenticated());
                            });
                }
                else
                {
                    registry.requestMatchers("/api/**")
                            .denyAll();
                }
                // Every path not matched above needs only an allowed address.
                registry.requestMatchers("/**")
                        .access((authentication, context) -> {
                            return new AuthorizationDecision(NetUtils.ipInRange(ipList, context.getRequest().getRemoteAddr()));
                        });
            });

        if (apiAuthEnabled)
        {
            // The manager passed in carries the in-memory user built in authManager.
            http.httpBasic(Customizer.withDefaults())
                .authenticationManager(authManager);
        }
        else
        {
            http.httpBasic(configurer -> configurer.disable());
        }

        // Both handlers write the same 403 JSON body, so a missing or wrong login is answered as a
        // refusal, with no 401 challenge.
        http.exceptionHandling(exception -> {
            exception.accessDeniedHandler((request, response, accessDeniedException) -> {
                setForbiddenError(response);
            });
            exception.authenticationEntryPoint((request, response, authException) -> {
                setForbiddenError(response);
            });
        });

        return http.build();
    }

    private static void setForbiddenError(HttpServletResponse response) throws IOException
    {
        // The content type and status are set before the body is written, since writing may commit
        // the response.
        response.setContentType("application/json");
        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.getWriter().write(ObjectUtils.stringJson(Response.getErrorResponse("Access denied", HttpStatus.FORBIDDEN)));
    }

    // Localhost is always allowed; further addresses come comma-separated from api.allowIps
    private Set<String> getAllowIps()
    {
        Set<String> ipList = new HashSet<>();
        ipList.add("127.0.0.1");
        String ips = env.getProperty("api.allowIps");
        if (ips != null && !ips.isEmpty())
        {
            ipList.addAll(Arrays.asList(ips.split(",")));
        }
        return ipList;
    }

    @Bean
    CorsConfigurationSource corsConfigurationSource()
    {
        final CorsConfiguration configuration = new CorsConfiguration();
        // Any header and any method is allowed; only origins are left unset.
        configuration.addAllowedHeader("*");
        configuration.addAllowedMethod("*");
        // No origin is allowed: the clients are not browsers, so a request from another origin (a web
        // page in a browser on an allowed address) is refused
        final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // One configuration covers every path.
        source.registerCorsConfiguration("/**", configuration);
        return source;
    }
}
