/*
 * The start: a short host shell over the platform stand-in of stubs/. It reads one command a line from a file (or
 * standard input) and does the host's part: it puts host data in, opens forms with their plug-ins, acts on them as a
 * user, calls the plug-ins' public entry points, and prints what came back.
 */
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.app.plugin.DeployUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.EntityStore;
import kd.bos.host.FormLayouts;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;
import kd.bos.newdevportal.entity.AbstractEntityDesignerSubPagePlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.newdevportal.domaindefine.XmlDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SessionDAOFactory;

public class HostShell {
    private final Map<String, Object> objects = new HashMap<>();

    /** A form with no logic of its own, to pass as the plug-in of calls that need an open form. */
    public static class PlainForm extends AbstractFormPlugin {
    }
    private IFormView view;
    private IFormView designer;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Object pkId;
    private XmlDataProvider list;

    public static void main(String[] args) throws Exception {
        try (BufferedReader in = new BufferedReader(args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in))) {
            HostShell shell = new HostShell();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isBlank() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    try {
                        shell.run(line.trim());
                    } catch (Exception e) {
                        System.out.println("  ! " + (e instanceof InvocationTargetException ? e.getCause() : e));
                    }
                }
            }
        }
    }

    public void run(String line) throws Exception {
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "row": // row <entity> <json>
                DynamicObject row = new DynamicObject(words[1]);
                JSON.parseObject(line.split("\\s+", 3)[2]).forEach(row::set);
                EntityStore.save(row);
                break;
            case "new": // new <name> <class> [json args | json object of its properties]
                objects.put(words[1], words.length > 3 && words[3].startsWith("{") ? JSON.parseObject(words[3], Class.forName(words[2]))
                        : invoke(Class.forName(words[2]), null, null, words.length > 3 ? words[3] : "[]"));
                break;
            case "call": // call <class|$name> <method> [json args]
                Object target = words[1].startsWith("$") ? objects.get(words[1].substring(1)) : null;
                Class<?> type = target != null ? target.getClass() : Class.forName(words[1]);
                System.out.println("= " + JSON.toJSONString(invoke(type, target, words[2], words.length > 3 ? words[3] : "[]")));
                show();
                break;
            case "answer": // answer <confirm callback id> <Yes|No>
                view.answerConfirm(words[1], MessageBoxResult.valueOf(words[2]));
                show();
                break;
            case "user": // user <user id>
                RequestContext.get().setUserId(words[1]);
                break;
            case "session": // session <session id> <attribute> <value>
                SessionDAOFactory.getSessionDAO(words[1]).setAttribute(words[2], words[3]);
                break;
            case "svnrepo": // svnrepo <new repository folder> <folder to import> <path in the repository>
                FSRepositoryFactory.setup();
                SVNURL url = SVNRepositoryFactory.createLocalRepository(new File(words[1]), true, false).appendPath(words[3], false);
                SVNClientManager.newInstance(null, BasicAuthenticationManager.newInstance("host", new char[0])).getCommitClient()
                        .doImport(new File(words[2]), url, "import", null, true, false, SVNDepth.INFINITY);
                System.out.println("  " + url);
                break;
            case "status": // status <ADDNEW|EDIT|VIEW> [pk id]: the next form opens in it, showing that stored row
                status = OperationStatus.valueOf(words[1]);
                pkId = words.length > 2 ? JSON.parse(words[2]) : null;
                break;
            case "sql": // sql <statement>
                DB.execute(DBRoute.meta, new SqlBuilder().append(line.substring(4)));
                break;
            case "layout": // layout <form id> <json>
                FormLayouts.declare(words[1], line.split("\\s+", 3)[2]);
                break;
            case "designer": // designer <page id>
                Object page = BusinessDataServiceHelper.loadSingle(words[1], "bos_formmeta").get("data");
                designer = IFormView.open(new FormShowParameter(), null);
                view = designer;
                designer.getPageCache().put("cache_all_metadata", JSON.toJSONString(Map.of("formmeta", page instanceof String ? JSON.parse((String) page) : page)));
                break;
            case "merge": // merge
                Map<String, Object> content = JSON.parseObject(designer.getPageCache().get("cache_all_metadata"));
                MergeDesignerTabDataEvent merge = new MergeDesignerTabDataEvent(designer, content);
                ((AbstractEntityDesignerSubPagePlugin) objects.get("plugin")).fireDesignerTabEvent(merge);
                designer.getPageCache().put("cache_all_metadata", JSON.toJSONString(content));
                System.out.println("  " + (merge.isCancel() ? "cancel: " + merge.getCancelMessage() : "merged: " + JSON.toJSONString(content)));
                break;
            case "switch": // switch: the designer leaves the open sub-page, applying the properties it hands over
                Map<String, Object> designed = JSON.parseObject(designer.getPageCache().get("cache_all_metadata"));
                SwitchDesignerTabEvent leave = new SwitchDesignerTabEvent(designer);
                AbstractEntityDesignerSubPagePlugin subPage = (AbstractEntityDesignerSubPagePlugin) objects.get("plugin");
                subPage.fireDesignerTabEvent(leave);
                if (!leave.isCancel()) {
                    subPage.mergeFormMeta(designed, leave.getSetPropActionData());
                    designer.getPageCache().put("cache_all_metadata", JSON.toJSONString(designed));
                }
                System.out.println("  " + (leave.isCancel() ? "cancel: " + leave.getCancelMessage() : "switched: " + JSON.toJSONString(designed)));
                break;
            case "node": // node <tree key> <node id>
                ((TreeView) view.getControl(words[1])).clickNode(words[2]);
                show();
                break;
            case "check": // check <tree key> <true|false> <json node ids>
                ((TreeView) view.getControl(words[1])).checkNode(JSON.parseArray(words[3], String.class), Boolean.parseBoolean(words[2]));
                show();
                break;
            case "tab": // tab <tab key> <tab>
                ((Tab) view.getControl(words[1])).selectTab(words[2]);
                show();
                break;
            case "search": // search <search key> <text>
                ((Search) view.getControl(words[1])).enter(line.split("\\s+", 3)[2]);
                show();
                break;
            case "rowclick": // rowclick <grid key> <row>
                ((EntryGrid) view.getControl(words[1])).clickRow(Integer.parseInt(words[2]));
                show();
                break;
            case "cell": // cell <field> <row> <json value>
                view.getModel().setValue(words[1], JSON.parse(words[3]), Integer.parseInt(words[2]));
                show();
                break;
            case "open": // open <form id> <plug-in class> [json custom params]
            case "child": // child <form id> <plug-in class> [json custom params]: opens with the open form as parent
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(words[1]);
                parameter.setStatus(status);
                parameter.setPkId(pkId);
                status = OperationStatus.ADDNEW;
                pkId = null;
                if (words.length > 3) {
                    JSON.parseObject(words[3]).forEach(parameter::setCustomParam);
                }
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(words[2]).getDeclaredConstructor().newInstance();
                view = IFormView.open(parameter, "child".equals(words[0]) ? view : null, plugin);
                objects.put("plugin", plugin);
                objects.put("pageid", view.getPageId());
                show();
                break;
            case "item": // item <toolbar key> <item key> [operation key]
                view.itemClick(words[1], words[2], words.length > 3 ? words[3] : null);
                show();
                break;
            case "done": // done <operation key> <true|false>
                view.afterDoOperation(words[1], Boolean.parseBoolean(words[2]));
                show();
                break;
            case "close": // (show gives the open form back to the parent)
                view.close();
                show();
                break;
            case "list": // list <entity> <entity of the outside rows> <json {"fields":[..],"filters":[[field,cp,value]..],"order":".."}>
                JSONObject spec = JSON.parseObject(words[3]);
                list = new XmlDataProvider();
                list.setEntityType(new MainEntityType(words[1], spec.getJSONArray("fields").toArray(new String[0])));
                list.setFilters(spec.getJSONArray("filters").stream().map(f -> (JSONArray) f)
                        .map(f -> new QFilter(f.getString(0), f.getString(1), f.get(2))).collect(Collectors.toList()));
                list.setOrderByExpr(spec.getString("order"));
                list.initDataList((filter, rowType, order) -> EntityStore.find(words[2], null).stream().map(stored -> {
                    DynamicObject outside = new DynamicObject(rowType);
                    rowType.getProperties().forEach(p -> p.setValue(outside, stored.get(p.getName())));
                    return outside;
                }).filter(filter).collect(Collectors.toList()));
                break;
            case "page": // page <start> <limit>
                list.getData(Integer.parseInt(words[1]), Integer.parseInt(words[2])).forEach(r -> System.out.println("  " + r));
                System.out.println("  count: " + list.getBillDataCount() + " max: " + list.getMaxCount() + " real: " + list.getRealCount());
                break;
            case "click": // click <control key>
                view.click(words[1]);
                show();
                break;
            case "set": // set <field> <json value>
                view.getModel().setValue(words[1], JSON.parse(line.split("\\s+", 3)[2]));
                show();
                break;
            case "closeshown": // closeshown <form id> [json return data]
                IFormView child = IFormView.open(lastShown(words[1]), view);
                if (words.length > 2) {
                    child.returnDataToParent(JSON.parse(line.split("\\s+", 3)[2]));
                }
                child.close();
                show();
                break;
            case "install": // install <patch name> <zip file> [cloud id]
                try (FileInputStream zip = new FileInputStream(words[2])) {
                    String patchUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(new File(words[2]).getName(), zip, 3600);
                    JSONObject installed = DeployUtil.install(new JSONArray().fluentAdd(new JSONObject().fluentPut(words[1], patchUrl)),
                            words.length > 3 ? words[3] : null);
                    System.out.println("= success: " + installed.get("success"));
                    installed.getJSONArray("detail").forEach(d -> System.out.println("  " + d));
                }
                break;
            case "query": // query <select statement>
                DB.query(DBRoute.meta, line.substring(6), new Object[0], rs -> {
                    while (rs.next()) {
                        Map<String, Object> columns = new LinkedHashMap<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            columns.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        System.out.println("  " + columns);
                    }
                    return null;
                });
                break;
            case "cache": // cache <key> <text>
                view.getPageCache().put(words[1], line.split("\\s+", 3)[2]);
                break;
            case "openshown": // openshown <form id> <plug-in class>: opens the form the open form showed last with that id, as its child
                AbstractFormPlugin childPlugin = (AbstractFormPlugin) Class.forName(words[2]).getDeclaredConstructor().newInstance();
                show();
                view = IFormView.open(lastShown(words[1]), view, childPlugin);
                objects.put("plugin", childPlugin);
                show();
                break;
            case "link": // link <entry> <field> <row>: clicks the hyperlink of an entry cell
                ((EntryGrid) view.getControl(words[1])).hyperLinkClick(words[2], Integer.parseInt(words[3]));
                show();
                break;
            case "rows": // rows <entity>
                EntityStore.rows(words[1]).forEach(r -> System.out.println("  " + r));
                break;
            case "text": // text <editor key> <json text>
                ((KingScriptEdit) view.getControl(words[1])).type(JSON.parseObject(line.split("\\s+", 3)[2], String.class));
                break;
            case "editor": // editor <editor key> <action> [json param]
                ((KingScriptEdit) view.getControl(words[1])).sendAction(words[2], words.length > 3 ? JSON.parseObject(words[3]) : new HashMap<>());
                show();
                break;
            case "show":
                show();
                view.getModel().getEntries().forEach((k, rows) -> System.out.println("  entry " + k + ": " + rows));
                System.out.println("  pagecache: " + JSON.toJSONString(view.getPageCache().getAll()));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** The form that the open form showed last with that id. */
    private FormShowParameter lastShown(String formId) {
        return view.getShownForms().stream().filter(p -> p.getFormId().equals(formId))
                .reduce((first, last) -> last).orElseThrow(() -> new IllegalArgumentException("not shown: " + formId));
    }

    /** Prints what the open view recorded since the last print; a closed child gives the open form (and $plugin) back to its parent. */
    private void show() {
        if (view != null) {
            for (IFormView v = view; v != null; v = v.getParentView()) {
                String who = v == view ? "  " : "  parent ";
                v.getRecords().forEach(r -> System.out.println(who + r));
                v.getRecords().clear();
            }
            System.out.println("  model: " + view.getModel().getDataEntity() + (view.getVisible().isEmpty() ? "" : " visible: " + view.getVisible())
                    + (view.getEnabled().isEmpty() ? "" : " enabled: " + view.getEnabled()));
            if (view.isClosed() && view.getParentView() != null) {
                view = view.getParentView();
                view.getPlugins().stream().findFirst().ifPresent(p -> objects.put("plugin", p));
                System.out.println("  back to the parent form " + view.getFormShowParameter().getFormId());
                show();
            }
        }
    }

    /** Calls the method (or, with no name, the constructor) whose parameters take the JSON arguments. */
    private Object invoke(Class<?> type, Object target, String name, String jsonArgs) throws Exception {
        for (Map.Entry<String, Object> kept : objects.entrySet()) {
            if (kept.getValue() instanceof String) { // a kept text, like $pageid, also inside JSON
                jsonArgs = jsonArgs.replace("\"$" + kept.getKey() + "\"", JSON.toJSONString(kept.getValue()));
            }
        }
        JSONArray args = JSON.parseArray(jsonArgs);
        Executable[] candidates = name == null ? type.getConstructors() : type.getMethods();
        for (Executable candidate : candidates) {
            if ((name == null || candidate.getName().equals(name)) && candidate.getParameterCount() == args.size()
                    && (target != null || name == null || Modifier.isStatic(candidate.getModifiers()))) {
                Type[] types = candidate.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Object arg = args.get(i);
                    values[i] = arg instanceof String && ((String) arg).startsWith("$") ? objects.get(((String) arg).substring(1))
                            : JSON.parseObject(JSON.toJSONString(arg), types[i]);
                }
                return candidate instanceof Method ? ((Method) candidate).invoke(target, values) : ((Constructor<?>) candidate).newInstance(values);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
    }
}
