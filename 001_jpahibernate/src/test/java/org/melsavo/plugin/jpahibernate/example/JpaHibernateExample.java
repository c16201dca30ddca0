package org.melsavo.plugin.jpahibernate.example;

import com.google.inject.Guice;

import java.util.Properties;

import javax.persistence.EntityManager;

import org.melsavo.plugin.jpahibernate.JpaHibernate;
import org.melsavo.plugin.jpahibernate.entity.Film;

/**
 * Plays the host's part: Guice gives JpaHibernate, the properties point it at an H2 database in
 * memory and at the packages to scan (this class, not an entity, is in one of them), then two
 * films are persisted and read back.
 */
public class JpaHibernateExample {

	/**
	 * The database argument names an H2 in-memory database, so callers with different names get
	 * separate databases.
	 */
	public static Properties exampleProperties(String database) {
		Properties properties = new Properties();
		properties.setProperty("hibernate.connection.url", "jdbc:h2:mem:" + database);
		// With create, Hibernate builds the schema for the scanned entities at startup, so an
		// empty in-memory database needs no tables set up beforehand.
		properties.setProperty("hibernate.hbm2ddl.auto", "create");
		properties.setProperty("eroq.plugin.jpahibernate.entity.packages", "org.melsavo.plugin.jpahibernate.entity , org.melsavo.plugin.jpahibernate.example");
		return properties;
	}

	public static void main(String[] args) {
		JpaHibernate jpaHibernate = Guice.createInjector().getInstance(JpaHibernate.class);
		jpaHibernate.setProperties(exampleProperties("example"));

		EntityManager entityManager = jpaHibernate.getEntityManager();
		entityManager.getTransaction().begin();
		entityManager.persist(new Film("Metropolis"));
		entityManager.persist(new Film("Nosferatu"));
		entityManager.getTransaction().commit();

		for (Film film : entityManager.createQuery("select f from Film f order by f.title", Film.class).getResultList()) {
			System.out.println("Film " + film.getId() + ": " + film.getTitle());
		}
		entityManager.close();
	}
}
