/*
 * Tests share one signed-in token client and its dossier service, set up once before all tests.
 * They also share a small PDF body written into a JUnit temporary directory for uploads. Server
 * data persists between tests of the class, so each test creates or looks up the dossiers it works
 * on by code. Failures are checked through status, which expects a GestionaException and returns
 * its error code.
 */
package es.jalvivia.gestionaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import es.jalvivia.gestionaclient.domain.Address;
import es.jalvivia.gestionaclient.domain.BusEvent;
import es.jalvivia.gestionaclient.domain.BusSuscription;
import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.gestionaclient.domain.Procedure;
import es.jalvivia.gestionaclient.domain.RegistryAnnotation;
import es.jalvivia.gestionaclient.domain.RegistryOffice;
import es.jalvivia.gestionaclient.domain.Third;
import es.jalvivia.gestionaclient.domain.ThirdParty;
import es.jalvivia.gestionaclient.exception.GestionaException;

/**
 * The calls of the library that the program doesn't make, one job per test, against the seeded
 * server stand-in: dossiers, folders and documents, circuits, thirds, procedures, registry and the
 * event bus.
 */
class LibraryServicesTest extends StandInTest {

	/**
	 * Written to the upload file and expected back byte for byte from every download and copy.
	 */
	private static final byte[] PDF = "%PDF-1.4\n% informe\n%%EOF\n".getBytes();

	private static GestionaTokenClient client;
	private static ContractFileService files;

	@TempDir
	static Path dir;
	private static Path pdf;

	@BeforeAll
	static void setUp() throws Exception {
		// Order matters: the dossier service comes from the client, so signing in must come first.
		client = signedIn();
		files = client.getContractFileService();
		pdf = Files.write(dir.resolve("informe.pdf"), PDF);
	}

	/**
	 * Builds an unsaved dossier with only code and name; the tests read links from the object the
	 * create call returns.
	 */
	private static ContractFile dossier(String code, String name) {
		ContractFile file = new ContractFile();
		file.setCode(code);
		file.setName(name);
		return file;
	}

	/** @return the status of the GestionaException the call throws */
	private static int status(Executable call) {
		// Also fails the test if the call returns normally or throws an exception of another type.
		return assertThrows(GestionaException.class, call).getErrorCode();
	}

	@Test
	void dossiersAreCreatedWithOrWithoutAProcedureAndTheirDataUpdated() throws Exception {
		// A search by the new code finds it at once, so creation is visible to the very next call.
		ContractFile plain = files.createFile(dossier("2026/0100", "Obra menor en C/ Sol 3"));
		assertEquals("Obra menor en C/ Sol 3", files.getFilesSearchListByCode("2026/0100").getObjectList().get(0).getName());
		Procedure procedure = client.getProcedureService().getProcedureByName("Urbanismo", "Licencias", "Licencia de obra menor");
		ContractFile withData = files.createFileProcedure(dossier("2026/0101", "Obra con procedimiento"), procedure);

		// These spellings succeed, and the call returns the dossier's self link. A field the
		// procedure data lacks, or a dossier created without a procedure, answers 404.
		assertEquals(withData.getLinks().get("self"), files.updateContractFile(withData, "datos de la obra", "PRESUPUESTO", "4800"));
		assertEquals(404, status(() -> files.updateContractFile(withData, "Datos de la obra", "plazo", "3 meses")));
		assertEquals(404, status(() -> files.updateContractFile(plain, "Datos de la obra", "presupuesto", "4800")));

		// Three is the size of one returned page; twelve is a list that stops short of all the
		// dossiers on the server.
		assertEquals(3, files.getFilesSearchListByNumResults(3).getObjectList().size());
		assertEquals(12, files.getFilesMaxResults(12).size());
		// Relating returns the related dossier's self link, not that of the dossier it was added
		// to.
		assertEquals(plain.getLinks().get("self"), files.addRelatedFileToFile(withData, plain));
		files.assignUsersToContractFile(List.of("Ana", "Luis"), plain);
		// Assigning a user the server doesn't know answers 404.
		assertEquals(404, status(() -> files.assignUsersToContractFile(List.of("Nadie"), plain)));
	}

	@Test
	void foldersAndDocumentsAreFoundByNameAndUri() throws Exception {
		ContractFile file = files.createFile(dossier("2026/0102", "Carpetas"));
		String reports = files.addFolderToFile(file, "Informes");
		// Adding a folder name that already exists returns the existing folder's link. The lookup
		// by name still finds it with a space inside the name.
		assertEquals(reports, files.addFolderToFile(file, "Informes"));
		assertEquals(reports, files.getFolder(file, "Inform es", null));
		String technical = files.addSubFolderToFile(file, "T\u00e9cnicos", "Informes");
		// A subfolder is reached by parent name or by parent URI; both routes, and adding it
		// again, give the same link.
		assertEquals(technical, files.addSubFolderToFileByUri("T\u00e9cnicos", reports));
		assertEquals(technical, files.getSubfolderFromParentUri("T\u00e9cnicos", reports));
		assertEquals(technical, files.getfolderByUri(technical).getLinks().get("self"));

		// Uploads read the temporary file by its path string. The paper document is added with
		// only a name and type and no file.
		files.addDocToFolder(file, "Informe t\u00e9cnico", "Informes", pdf.toString());
		files.addDocToFolderUri("Anexo", reports, pdf.toString());
		Document paper = new Document();
		paper.setName("Planos en papel");
		paper.setType("PHYSICAL");
		files.addDocToFile(file, paper);
		assertEquals("Informe t\u00e9cnico", files.getDocumentsByName(file, "Informes", "Informe t\u00e9cnico").get(0).getName());
		assertEquals(1, files.getDocumentsByNameByFolderUri(reports, "Anexo").size());
		assertEquals(1, files.getDocumentsContainNameByFolderUri(reports, "t\u00e9cnico").size());
		// Both uploads landed in the same folder. The name lookup matches a whole name, while the
		// contains lookup matches part of one.
		assertEquals(2, files.getAllDocumentsByFolder(file, "Informes").size());
		assertEquals(2, files.getAllDocumentsByFolderUri(reports).size());
		// A null folder name lists the dossier's top-level documents, where the only one added is
		// the paper document.
		Document stored = files.getAllDocumentsByFolder(file, null).get(0);
		assertEquals("PHYSICAL", stored.getType());

		// A digital document is copied by downloading its content and uploading it again.
		Document report = files.getDocumentsByNameByFolderUri(reports, "Anexo").get(0);
		assertArrayEquals(PDF, files.getDocumentContent(report));
		files.addDocToFolder(file, report, "Copias");
		assertArrayEquals(PDF, files.getDocumentContent(files.getDocumentsByName(file, "Copias", "Anexo").get(0)));
		// A document deleted before it is copied fails the copy with the download's status.
		client.deleteObjectFromUri(report.getLinks().get("self"));
		assertEquals(404, status(() -> files.addDocToFolder(file, report, "Borradores")));
		// The paper document, which has no file, and a Document with no links at all both answer
		// 404 as well.
		assertEquals(404, status(() -> files.getDocumentContent(stored)));
		assertEquals(404, status(() -> files.getDocumentContent(new Document())));

		files.deleteFolderByUri(technical);
		// Reading a deleted folder gives null rather than throwing, while deleting it again throws
		// with 404.
		assertNull(files.getfolderByUri(technical));
		assertEquals(404, status(() -> files.deleteFolderByUri(technical)));
	}

	@Test
	void circuitsAreBuiltFromParticipantsAndAssignedOncePerDocument() throws Exception {
		CircuitService circuits = client.getCircuitService();
		// Only participants the server knows make it into a list: three NIFs give two signers.
		assertEquals(2, circuits.createCircuitSignerList(List.of("12345678Z", "23456789D", "00000000T")).size());
		assertEquals(1, circuits.createCircuitValidatorList(List.of("34567890V")).size());
		assertEquals(1, circuits.createCircuitAlertableUserList(List.of("56789012B")).size());
		// Each group entry is a map whose title is the server's spelling, not the lookup key
		// passed in.
		assertEquals("Urbanismo", circuits.createCircuitAlertableGroupList(List.of("urbanismo")).get(0).get("title"));
		assertEquals(3, circuits.getAllCircuits().size());
		assertEquals(2, circuits.getAllowedSignersByName("mar").size());
		assertEquals(3, circuits.getAllowedValidatorsByName("Ana").size());
		// Book years come back as Long values, hence the L literals in the expected list.
		assertEquals(List.of(2024L, 2025L, 2026L), circuits.getAllowedOfficialBooks("dec").get(0).getBookYears());

		ContractFile file = files.getFilesByCode("2026/0012").get(0);
		Document decree = files.getDocumentByUri(files.addDocToFile(file, pdf.toString(), "Decreto"));
		// A fresh document has no circuit and answers 204. Once a template is assigned it reads
		// IN_PROGRESS, and a second circuit on the same document fails with 412.
		assertEquals(204, status(() -> circuits.getCircuitStatus(decree)));
		circuits.assignCircuitTemplateToDocument("decreto de alcald\u00eda", decree);
		assertEquals("IN_PROGRESS", circuits.getCircuitStatus(decree));
		assertEquals(412, status(() -> circuits.assignFreeSignCircuitToDocumentByName("Ana", decree, true)));
		// An unknown template name gives 404, as does assigning to a document deleted after it was
		// fetched.
		assertEquals(404, status(() -> circuits.assignCircuitTemplateToDocument("Sin plantilla", decree)));
		// A document deleted in the meantime gets no circuit.
		Document deleted = files.getDocumentByUri(files.addDocToFile(file, pdf.toString(), "Borrador"));
		client.deleteObjectFromUri(deleted.getLinks().get("self"));
		assertEquals(404, status(() -> circuits.assignCircuitTemplateToDocument("decreto de alcald\u00eda", deleted)));
		assertEquals(404, status(() -> circuits.assignCircuitProcessedToDocument("Notificaci\u00f3n a interesados", deleted)));

		Document notice = files.getDocumentByUri(files.addDocToFile(file, pdf.toString(), "Notificaci\u00f3n"));
		circuits.assignCircuitProcessedToDocument("Notificaci\u00f3n a interesados", notice);
		assertEquals("IN_PROGRESS", circuits.getCircuitStatus(notice));

		ThirdParty neighbour = new ThirdParty();
		neighbour.setNif("44444444A");
		neighbour.setName("Nuevo Vecino");
		// The NIF lists reuse the validator and signer NIFs accepted above. The new neighbour
		// passed as a third party ends up related to the dossier, as the next assertion shows.
		String circuit = circuits.createAndAssignCustomCircuitToDocument(file, pdf.toFile(), files.addFolderToFile(file, "Decretos"), List.of("34567890V"),
				List.of("12345678Z", "23456789D"), List.of(neighbour), null, null, null, List.of("56789012B"), List.of("Urbanismo"), "Firmado", "DEC", "Decreto");
		// The returned string is the circuit's URI, which ends in /circuit.
		assertTrue(circuit.endsWith("/circuit"));
		assertEquals("44444444A", client.getThirdService().getThirdsRelatedToContractFile(file).get(0).getNif());
		// A file named without an extension is uploaded and given its circuit too.
		File acta = Files.write(dir.resolve("acta"), PDF).toFile();
		// Only the file and one signer are given; the nulls show the folder and every other list
		// and text may be left out.
		assertTrue(circuits.createAndAssignCustomCircuitToDocument(file, acta, null, null, List.of("12345678Z"), null, null, null, null, null, null, null, null, null).endsWith("/circuit"));
	}

	@Test
	void thirdsAreCreatedAndRelatedToADossierOnceByNif() throws Exception {
		ThirdService thirds = client.getThirdService();
		Third third = new Third();
		third.setNif("55555555K");
		third.setFullName("Rosa Beltr\u00e1n Ferrer");
		Address address = new Address();
		address.setAddress("San Pascual");
		address.setZip_code("12540");
		third.setAddresses(List.of(address));
		// Creating returns the stored third, and its address comes back on a lookup by NIF. A
		// blank NIF finds nothing and answers 204.
		assertEquals(third.getFullName(), thirds.createThird(third).getFullName());
		assertEquals("12540", thirds.getThirdByNif("55555555K").getAddresses().get(0).getZip_code());
		assertEquals(204, status(() -> thirds.getThirdByNif(" ")));

		ContractFile file = files.getFilesByCode("2026/0011").get(0);
		ThirdParty party = new ThirdParty();
		party.setNif("55555555K");
		party.setName(third.getFullName());
		// A party not yet related is created with relation INVOLVED. Sending the same NIF again
		// updates that party in place, keeping its self link and raising its version to "2".
		ThirdParty created = thirds.updateOrCreateThirdRelatedToContractFile(party, file);
		assertEquals("INVOLVED", created.getRelation());
		party.setEmail("rosa@example.org");
		ThirdParty updated = thirds.updateOrCreateThirdRelatedToContractFile(party, file);
		assertEquals(created.getLinks().get("self"), updated.getLinks().get("self"));
		assertEquals("rosa@example.org", thirds.getThirdPartyByUri(updated.getLinks().get("self")).getEmail());
		assertEquals("2", updated.getVersion());
	}

	@Test
	void proceduresAreReachedFromTheCatalogue() throws Exception {
		ProcedureService procedures = client.getProcedureService();
		assertEquals(2, procedures.getCategoryGroups().size());
		// Name lookups here accept other casing: URBANISMO finds the group, and the lowercase
		// procedure name finds the capitalised one.
		String licences = procedures.getCategoryGroupByName("URBANISMO").get(0).getCategoryList().get(0).getLinks().get("self");
		assertEquals(2, procedures.getProceduresByCategoryUri(licences).size());
		Procedure procedure = procedures.getProcedureByName("Urbanismo", "Licencias", "licencia de actividad");
		assertEquals("Licencia de actividad", procedures.getProcedureByUri(procedure.getLinks().get("self")).getName());
		// The procedure's data link leads to a JSON object holding a content key.
		assertTrue(procedures.getProcedureData(procedure.getLinks().get("data")).containsKey("content"));

		// A group or category that doesn't hold the named procedure answers 204, not 404.
		assertEquals(204, status(() -> procedures.getProcedureByName("Hacienda", "Licencias", "Licencia de actividad")));
		assertEquals(204, status(() -> procedures.getProcedureByName("Urbanismo", "Disciplina urban\u00edstica", "Orden de demolici\u00f3n")));
	}

	@Test
	void registryInputDocumentsAreCopiedIntoADossierFolder() throws Exception {
		RegistryService registry = client.getRegistryService();
		// One office code gives a list of offices; an unknown code answers 204.
		assertEquals(List.of("Oficina de Asistencia en Materia de Registros"), registry.getRegistryOffice("O00012540").stream().map(RegistryOffice::getName).toList());
		assertEquals(204, status(() -> registry.getRegistryOffice("O99999999")));
		assertEquals(1, registry.getDocumentsByName(registry.getRegistryOutputAnnotations("2026-S-RE-7").get(0)).size());
		RegistryAnnotation input = registry.getRegistryInputAnnotations("2026-E-RE-15").get(0);
		assertEquals("2026-E-RE-15", input.getCode());
		List<Document> received = registry.getDocumentsByName(input);
		assertEquals(2, received.size());
		assertEquals(1, registry.getDocumentsByName(input, "presupuesto.pdf").size());
		assertEquals(204, status(() -> registry.getRegistryInputAnnotations("2026-E-RE-99")));
		// Eleven documents take two pages; an annotation that is gone is not read as one without documents.
		assertEquals(11, registry.getDocumentsByName(registry.getRegistryInputAnnotations("2026-E-RC-16").get(0)).size());
		RegistryAnnotation gone = new RegistryAnnotation();
		// A hand-built annotation needs only its documents link for getDocumentsByName to follow
		// it.
		gone.getLinks().put("documents", server.url() + "registry/input/99/documents");
		assertEquals(404, status(() -> registry.getDocumentsByName(gone)));

		// The copies go into the named folder of the target dossier, keeping their order, file
		// names and content, as the checks below compare.
		registry.copyRegistryInputDocsToFile("2026-E-RE-15", "2026/0014", "Registro de entrada");
		List<Document> copied = files.getAllDocumentsByFolder(files.getFilesByCode("2026/0014").get(0), "Registro de entrada");
		assertEquals(received.get(1).getFileName(), copied.get(1).getFileName());
		assertArrayEquals(files.getDocumentContent(received.get(1)), files.getDocumentContent(copied.get(1)));
	}

	@Test
	void busEventsAreFilteredByIdAndDeleted() throws Exception {
		BusService bus = client.getBusService();
		// One subscription exists, listing three event names in lowercase.
		assertEquals(List.of(List.of("file-created", "document-signed", "registry-input-created")), bus.getBusEventsSubscriptions().stream().map(BusSuscription::getEvents).toList());
		// Filtering by event id ignores case: the uppercase id finds the two lowercase events.
		List<BusEvent> created = bus.getBusEvents("FILE-CREATED");
		assertEquals(2, created.size());
		for (BusEvent event : created) {
			// Each deletion removes one event, so only the registry event remains for the
			// unfiltered read below.
			bus.deleteBusEvent(event);
		}
		// A null filter returns every remaining event, here one id and its timestamp.
		assertEquals(List.of(List.of("registry-input-created", "2026-03-02T09:14:03Z")), bus.getBusEvents(null).stream().map(e -> List.of(e.getEventId(), e.getTimestamp())).toList());
	}
}
