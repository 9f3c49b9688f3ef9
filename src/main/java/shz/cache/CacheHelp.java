package shz.cache;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shz.ast.MethodHelp;
import shz.core.AccessibleHelp;
import shz.core.NullHelp;
import shz.core.PropHelp;

/**
 * @apiNote 缓存java助手
 **/
public final class CacheHelp {
    private CacheHelp() {
        throw new IllegalStateException();
    }

    public static ListBuffer<JCExpression> keys(MethodHelp th, List<JCTree.JCVariableDecl> params, ListBuffer<JCExpression> keys
            , String aName, String keysName) {
        // Captures the comma-separated keys list of the annotation, with or without braces and
        // quotes, e.g. keys = {"id", "name"} yields id", "name as group 1.
        Pattern pattern = Pattern.compile(keysName + "\\s*=\\s*\\{?(\\s*\"?\\s*[\\w\\._]+(\\s*\"?\\s*,\\s*\"?\\s*[\\w\\._]+)*\\s*\"?\\s*)\\}?");
        for (JCTree.JCVariableDecl var : params) {
            if (var.mods != null && var.mods.annotations != null) {
                for (JCTree.JCAnnotation a : var.mods.annotations) {
                    if (a.annotationType != null && a.annotationType.type != null
                            && aName.equals(a.annotationType.type.toString())) {
                        // Common-type parameters become String.valueOf(param); other types go
                        // through generateKey with the listed properties.
                        if (AccessibleHelp.isCommon(th.cls(var))) {
                            keys.append(th.apply("String.valueOf", var.name.toString()));
                            continue;
                        }
                        ListBuffer<JCExpression> appendKeyList = new ListBuffer<>();
                        appendKeyList.append(th.ident(var.name.toString()));
                        // Only the first annotation argument is read for the keys list.
                        if (a.args != null && a.args.length() > 0) {
                            Matcher matcher = pattern.matcher(a.args.get(0).toString());
                            if (matcher.find()) {
                                appendKeyList.appendList(th.analysisValue(matcher.group(1), true));
                            }
                        }
                        keys.append(th.apply("shz.cache.CacheHelp.generateKey", appendKeyList.toList()));
                    }
                }
            }
        }
        return keys;
    }

    /**
     * @apiNote 根据对象属性生成key
     * 实体对象根据属性生成key
     * 集合对象,根据元素生成key
     * 数组对象,根据元素生成key
     */
    public static String generateKey(final Object arg, String... keys) {
        // Empty arguments, and objects with no readable fields that are neither collections nor
        // arrays, all map to the same "null" key.
        if (NullHelp.isEmpty(arg)) {
            return "null";
        }
        //尝试字段反射
        Map<String, String> map = PropHelp.fieldValueMap(arg);
        if (map.isEmpty()) {
            if (arg instanceof Collection) {
                return CacheKeyBuilder.generateKey((Collection) arg);
            }
            if (arg instanceof Object[]) {
                return CacheKeyBuilder.generateKey((Object[]) arg);
            }
            return "null";
        }
        StringBuilder sb = new StringBuilder(50);
        CacheKeyBuilder.generateKey(sb, map, keys);
        return sb.toString();
    }

    public static JCExpression joinKey(MethodHelp th, ListBuffer<JCExpression> keys) {
        // One key is used as is; two become a + ":" + b; three or more become String.join(":",
        // ...). An empty buffer also takes the String.join path with only the separator.
        if (keys.size() == 1) {
            return keys.first();
        }
        if (keys.size() == 2) {
            return th.treeMaker.Binary(JCTree.Tag.PLUS,
                    th.treeMaker.Binary(JCTree.Tag.PLUS, keys.first(), th.treeMaker.Literal(":"))
                    , keys.last());
        }
        ListBuffer<JCExpression> list = new ListBuffer<>();
        list.append(th.treeMaker.Literal(":"));
        list.appendList(keys);
        return th.apply("String.join", list.toList());
    }
}
