package org.melsavo.plugin.jpahibernate;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin class for performing JPA operations with Hibernate.
 *
 */
@Singleton
public class JpaHibernate {

	private static Logger logger = LoggerFactory.getLogger(JpaHibernate.class);

	private EntityManagerFactory entityManagerFactory;

	/**
	 * Sets the properties for hibernate to use.
	 */
	public void setProperties(Properties properties) {

		// we create an EntityManagerFactory out of all properties starting with "hibernate."
		// we also discover entity annotated classes which are given to hibernate as a List

		Map<Object, Object> addedOrOverridenProperties = new HashMap<Object, Object>();

		// Only keys present in this Properties object are read, so defaults reachable through
		// getProperty are not passed on.
		for (Object key : properties.keySet()) {
			// The cast assumes every key is a String; a non-String key put into the Properties
			// throws ClassCastException here.
			String keyAsString = (String)key;
			if (keyAsString.startsWith("hibernate.")) {
				addedOrOverridenProperties.put(key, properties.get(key));
			}
		}

		// add discovered entity classes
		String entityPackagesKey = "eroq.plugin.jpahibernate.entity.packages";
		String entityPackagesValue = properties.getProperty(entityPackagesKey);
		if (entityPackagesValue != null) {

			List<Class<?>> detectedEntityAnnotatedClasses = new ArrayList<Class<?>>();

			// Splitting drops whitespace around commas, so "a.b , c.d" yields two packages; an
			// empty value yields one empty package name.
			List<String> entityAnnotatedPackageList = Arrays.asList(entityPackagesValue.split("\\s*,\\s*"));

			logger.debug("Scanning packages " + entityAnnotatedPackageList + " for entity annotated classes");

			try {
				for (String entityAnnotatedPackage : entityAnnotatedPackageList) {
					ImmutableSet<ClassPath.ClassInfo> classInfos = ClassPath.from(Thread.currentThread().getContextClassLoader()).getTopLevelClassesRecursive(entityAnnotatedPackage);
					for (ClassPath.ClassInfo classInfo : classInfos) {
						Class<?> classObject = null;
						try {
						    classObject = Class.forName(classInfo.getName(), true, Thread.currentThread().getContextClassLoader());
						} catch (ClassNotFoundException e) {
						    // we don't handle these for now
						}
						if (classObject != null) {
							if (classObject.isAnnotationPresent(Entity.class)) {
								logger.debug("Found entity class: " + classObject.getName());
								detectedEntityAnnotatedClasses.add(classObject);
							} else {
								logger.debug("Found non-entity class: " + classObject.getName());
							}
						}
					}
				}
			} catch (IOException e) {
			}


			// we tell hibernate about the auto-discovered persistable classes
			addedOrOverridenProperties.put("hibernate.ejb.loaded.classes", detectedEntityAnnotatedClasses);


		}

		// we set the persistence unit name to our own special one
		entityManagerFactory = Persistence.createEntityManagerFactory("org.melsavo.jpahibernate", addedOrOverridenProperties);
	}

	/**
	 * Returns an EntityManager built with the properties given on setProperties.
	 */
	public EntityManager getEntityManager() {
		// Fails with NullPointerException until setProperties has run once; each call returns a
		// new EntityManager.
		return entityManagerFactory.createEntityManager();
	}



}
