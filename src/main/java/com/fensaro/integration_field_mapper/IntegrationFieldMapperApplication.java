/*
 * Starts the Spring Boot application, whose auto-configuration loads the security settings and the
 * upload controller.
 */
package com.fensaro.integration_field_mapper;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class IntegrationFieldMapperApplication {


	public static void main(String[] args) {

		SpringApplication.run(IntegrationFieldMapperApplication.class, args);
	}
}
