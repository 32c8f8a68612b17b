package com.syratec.voiceConfigurationService;

import com.syratec.voiceConfigurationService.controller.MDCFilter;
import com.syratec.voiceConfigurationService.db.DBEnvManager;
import com.syratec.voiceConfigurationService.db.DBMysqlManager;
import com.syratec.voiceConfigurationService.manager.ConfManager;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * Starts the service. Created first in its context, it loads the settings and builds the database
 * pool before any request is taken. The pool is not Spring's: DBMysqlManager holds it.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
public class VoiceConfigurationServiceApplication {

	public VoiceConfigurationServiceApplication() throws Exception {
		ConfManager.createSingleton();
		connectDatabase();
	}

	public static void main(String[] args) {
		SpringApplication.run(VoiceConfigurationServiceApplication.class, args);
	}

	/**
	 * Builds a pool from DBEnvManager's current settings and hands it to DBMysqlManager.
	 */
	public static void connectDatabase() {
		DBEnvManager env = DBEnvManager.instance();
		DataSource dataSource = new DataSource();
		dataSource.setDriverClassName("com.mysql.cj.jdbc.Driver");
		dataSource.setUrl("jdbc:mysql://" + env.getDatabaseIpAddress() + ":" + env.getDatabasePort() + "/"
				+ env.getDatabaseKeySpace());
		dataSource.setUsername(env.getDatabaseUsername());
		dataSource.setPassword(env.getDatabasePassword());
		DBMysqlManager.instance().setDataSource(dataSource);
		DBMysqlManager.instance().initConnectionPool();
	}

	@Bean
	public FilterRegistrationBean<MDCFilter> mdcFilter() {
		return new FilterRegistrationBean<>(new MDCFilter());
	}
}
