/*
 * Decides whether a bean marked with this condition, such as the /api controller, is registered:
 * it matches only when both api.username and api.password in the Spring environment pass
 * Common.isNotBlank.
 */
package com.ellerel.sendtopacs.app;

import com.ellerel.utils.Common;

import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ApiCondition extends SpringBootCondition {

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment env = context.getEnvironment();
        // The message is attached to the outcome whether or not it matches.
        return new ConditionOutcome(Common.isNotBlank(env.getProperty("api.username")) && Common.isNotBlank(env.getProperty("api.password")), "api.username and api.password must be defined");
    }

}
