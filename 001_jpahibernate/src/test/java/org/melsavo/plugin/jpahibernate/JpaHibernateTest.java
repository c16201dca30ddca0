/*
 * Checks that JpaHibernate, taken from Guice and given its properties through setProperties, hands
 * out EntityManagers for the entity classes in the packages those properties list. The first test
 * writes two Film rows in a transaction and reads their titles back through a second
 * EntityManager. The second test compiles an entity at run time into a folder that only a context
 * class loader can see, and persists it. In both tests setProperties comes before
 * getEntityManager, and each test names its own H2 memory database, so their rows never meet.
 */
package org.melsavo.plugin.jpahibernate;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melsavo.plugin.jpahibernate.entity.Film;
import org.melsavo.plugin.jpahibernate.example.JpaHibernateExample;

public class JpaHibernateTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void persistsAndReadsBackEntitiesOfTheScannedPackages() {
		JpaHibernate jpaHibernate = Guice.createInjector().getInstance(JpaHibernate.class);
		// "job" names the H2 memory database; hbm2ddl create builds the tables for the scanned
		// entities.
		jpaHibernate.setProperties(JpaHibernateExample.exampleProperties("job"));

		EntityManager entityManager = jpaHibernate.getEntityManager();
		// The commit makes both rows visible to the EntityManager opened below.
		entityManager.getTransaction().begin();
		entityManager.persist(new Film("Metropolis"));
		entityManager.persist(new Film("Nosferatu"));
		entityManager.getTransaction().commit();
		entityManager.close();

		// A second EntityManager reads the committed rows. Ordering by title makes the list equal
		// to the expected one.
		List<String> titles = jpaHibernate.getEntityManager()
				.createQuery("select f.title from Film f order by f.title", String.class).getResultList();
		assertEquals(Arrays.asList("Metropolis", "Nosferatu"), titles);
	}

	@Test
	public void findsEntitiesSeenOnlyThroughTheContextClassLoader() throws Exception {
		// The entity is compiled into a folder of its own, which only the context class loader sees.
		Path folder = temporaryFolder.getRoot().toPath();
		// javac without -d writes Song.class beside its source, so this gives the package layout
		// hidden/Song.class under the folder that the URLClassLoader serves.
		Path source = Files.createDirectories(folder.resolve("hidden")).resolve("Song.java");
		Files.writeString(source, "package hidden; @javax.persistence.Entity public class Song { @javax.persistence.Id public Long id; }");
		// The location of the javax.persistence classes becomes the compile classpath, since the
		// source uses their annotations.
		String persistenceApi = Path.of(Entity.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// run returns 0 on success; the null streams make the compiler use System.in, out and err.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", persistenceApi, source.toString()));

		ClassLoader original = Thread.currentThread().getContextClassLoader();
		// Its parent is the original loader, so Song and JpaHibernate share one copy of
		// javax.persistence; try-with-resources closes the loader.
		try (URLClassLoader pluginLoader = new URLClassLoader(new URL[] {folder.toUri().toURL()}, original)) {
			// Set before JpaHibernate is created and configured, so the scan of hidden can only
			// find Song through this loader.
			Thread.currentThread().setContextClassLoader(pluginLoader);
			JpaHibernate jpaHibernate = Guice.createInjector().getInstance(JpaHibernate.class);
			Properties properties = JpaHibernateExample.exampleProperties("context");
			// Only hidden is scanned here, not Film's package.
			properties.setProperty("eroq.plugin.jpahibernate.entity.packages", "hidden");
			jpaHibernate.setProperties(properties);

			// Reflection is needed because the test's own loader cannot see hidden.Song.
			Object song = pluginLoader.loadClass("hidden.Song").getConstructor().newInstance();
			// Song's id has no generated value, so it must be set before persist.
			song.getClass().getField("id").set(song, 7L);
			EntityManager entityManager = jpaHibernate.getEntityManager();
			entityManager.getTransaction().begin();
			entityManager.persist(song);
			entityManager.getTransaction().commit();
			// A JPQL count comes back as a Long, hence 1L.
			assertEquals(1L, entityManager.createQuery("select count(s) from Song s").getSingleResult());
		} finally {
			// Restores the loader, so the closed pluginLoader does not stay on this thread for
			// later tests.
			Thread.currentThread().setContextClassLoader(original);
		}
	}
}
