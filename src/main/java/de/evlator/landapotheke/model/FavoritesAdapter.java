/*
 * Keeps the user's favorites in seven arrays, one per kind of entity, and saves them as a JSON
 * file named "favorites" in the app's files directory. The constructor reads that file once
 * through load. Each toggle then adds or removes one entity by id, rewrites the whole file and can
 * push the new array into that kind's own list adapter. connectToView binds the seven per-type
 * adapters to their views in the favorites layout. The adapter's own list methods report no rows;
 * the per-type adapters do the displaying.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.Expert;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Order;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Tip;
import de.evlator.landapotheke.data.TipGroup;
import de.evlator.landapotheke.ui.AbstractAdapterEntityView;
import de.evlator.util.FileManager;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesAdapter extends BaseAdapter {
	/**
	 * Static, so every instance shares these listeners; each one is tied to the label id of one
	 * favorites section.
	 */
	private static final LabelVisibilityStateAdapter articlesStateListener = new LabelVisibilityStateAdapter(R.id.favorites_articles_label);
	private static final LabelVisibilityStateAdapter recipesStateListener = new LabelVisibilityStateAdapter(R.id.favorites_recipes_label);
	private static final LabelVisibilityStateAdapter tipGroupsStateListener = new LabelVisibilityStateAdapter(R.id.favorites_tipgroups_label);
	private static final LabelVisibilityStateAdapter tipsStateListener = new LabelVisibilityStateAdapter(R.id.favorites_tips_label);
	private static final LabelVisibilityStateAdapter expertsStateListener = new LabelVisibilityStateAdapter(R.id.favorites_experts_label);
	private static final LabelVisibilityStateAdapter ordersStateListener = new LabelVisibilityStateAdapter(R.id.favorites_orders_label);
	private static final LabelVisibilityStateAdapter bookTipsStateListener = new LabelVisibilityStateAdapter(R.id.favorites_booktips_label);

	/**
	 * Each field starts as the shared Entity.EMPTY, and toggle replaces the whole array rather
	 * than editing it, so an adapter given an old array keeps a consistent snapshot.
	 */
	private Entity<Article>[] articles = Entity.EMPTY;
	private Entity<Recipe>[] recipes = Entity.EMPTY;
	private Entity<TipGroup>[] tipGroups = Entity.EMPTY;
	private Entity<Tip>[] tips = Entity.EMPTY;
	private Entity<Expert>[] experts = Entity.EMPTY;
	private Entity<Order>[] orders = Entity.EMPTY;
	private Entity<Order>[] bookTips = Entity.EMPTY;

	private final ArticlesAdapter articlesAdapter;
	private final RecipesAdapter recipesAdapter;
	private final TipGroupsAdapter tipGroupsAdapter;
	private final TipAdapter tipsAdapter;
	private final OrdersAdapter ordersAdapter;
	private final ExpertsAdapter expertsAdapter;
	private final BooktipsAdapter bookTipsAdapter;

	/**
	 * Stays null until a load succeeds or a toggle supplies one, and is written into the saved
	 * header.
	 */
	private String imageServer;

	@SuppressWarnings("unchecked")
	FavoritesAdapter(Context context
			, CartInfoStore cart
			, ArticlesAdapter articlesAdapter
			, TipGroupsAdapter tipGroupsAdapter
			, TipAdapter tipsAdapter
			, RecipesAdapter recipesAdapter
			, ExpertsAdapter expertsAdapter
			, OrdersAdapter ordersAdapter
			, BooktipsAdapter bookTipsAdapter
	) {
		super(cart);

		this.articlesAdapter = articlesAdapter;
		this.recipesAdapter = recipesAdapter;
		this.tipGroupsAdapter = tipGroupsAdapter;
		this.tipsAdapter = tipsAdapter;
		this.ordersAdapter = ordersAdapter;
		this.expertsAdapter = expertsAdapter;
		this.bookTipsAdapter = bookTipsAdapter;

		// Runs after all the adapter fields are assigned, so the favorites are ready before
		// connectToView can be called.
		load(context);
	}

	@SuppressWarnings("unchecked")
	private void load(Context context) {
		final File input = new File(context.getFilesDir(), "favorites");
		// With no file yet, every section keeps Entity.EMPTY and imageServer stays null.
		if (!input.exists()) {
			return;
		}

		try {
			String content = FileManager.getContent(input).toString();

			JSONObject json = new JSONObject(content);
			// One Header is built from the whole object and handed to every entity constructor
			// below.
			Header header = new Header(json);

			JSONArray jsonArray = json.optJSONArray("articles");
			// A missing key and an empty array are treated alike: the section becomes
			// Entity.EMPTY, never a zero-length array of its own.
			int length = (jsonArray != null) ? jsonArray.length() : 0;

			if (length > 0) {
				articles = new Entity[length];
				for (int i=0; i<length; ++i) {
					articles[i] = new Article(jsonArray.getJSONObject(i), header);
				}
			} else {
				articles = Entity.EMPTY;
			}

			jsonArray = json.optJSONArray("recipes");
			length = (jsonArray != null) ? jsonArray.length() : 0;

			if (length > 0) {
				recipes = new Entity[length];
				for (int i=0; i<length; ++i) {
					recipes[i] = new Recipe(jsonArray.getJSONObject(i), header);
				}
			} else {
				recipes = Entity.EMPTY;
			}

			jsonArray = json.optJSONArray("tipGroups");
			length = (jsonArray != null) ? jsonArray.length() : 0;

			if (length > 0) {
				tipGroups = new Entity[length];
				for (int i=0; i<length; ++i) {
					tipGroups[i] = new TipGroup(jsonArray.getJSONObject(i), header);
				}
			} else {
				tipGroups = Entity.EMPTY;
			}

			jsonArray = json.optJSONArray("tips");
			length = (jsonArray != null) ? jsonArray.length() : 0;

			if (length > 0) {
				tips = new Entity[length];
				for (int i=0; i<length; ++i) {
					tips[i] = new Tip(jsonArray.getJSONObject(i), header);
				}
			} else {
				tips = Entity.EMPTY;
			}

			jsonArray = json.optJSONArray("experts");
			length = (jsonArray != null) ? jsonArray.length() : 0;

			if (length > 0) {
				experts = new Entity[length];
				for (int i=0; i<length; ++i) {
					experts[i] = new Expert(jsonArray.getJSONObject(i), header);
				}
			} else {
				experts = Entity.EMPTY;
			}

			jsonArray = json.optJSONArray("orders");
			length = (jsonArray != null) ? jsonArray.length() : 0;

			if (length > 0) {
				orders = new Entity[length];
				for (int i=0; i<length; ++i) {
					// Orders and book tips share the Order class; the type given here decides
					// which array toggle and has use for them later.
					orders[i] = new Order(Order.Type.ORDER, jsonArray.getJSONObject(i), header);
				}
			} else {
				orders = Entity.EMPTY;
			}

			jsonArray = json.optJSONArray("booktips");
			length = (jsonArray != null) ? jsonArray.length() : 0;

			if (length > 0) {
				bookTips = new Entity[length];
				for (int i=0; i<length; ++i) {
					bookTips[i] = new Order(Order.Type.BOOKTIP, jsonArray.getJSONObject(i), header);
				}
			} else {
				bookTips = Entity.EMPTY;
			}

			imageServer = header.imageServer;

		} catch (Throwable t) {
			Log.e(this, t);

			articles = Entity.EMPTY;
			recipes = Entity.EMPTY;
			tipGroups = Entity.EMPTY;
			tips = Entity.EMPTY;
			experts = Entity.EMPTY;
			orders = Entity.EMPTY;
			bookTips = Entity.EMPTY;

			// damaged file; delete it
			FileManager.deleteRecursive(input);
		}
	}

	/**
	 * Turns one section into a JSON array of id, name, image, optional text and an isKnown flag.
	 * It returns null for an empty section or a JSON error, and save then leaves that key out,
	 * which load reads back as empty. saveTip casts every item to Tip, so it must be true only for
	 * the tips array.
	 */
	private static JSONArray toJSONArray(Entity<?>[] entities, boolean saveTip) {
		if (entities.length > 0) {
			try {
				JSONArray jsonArray = new JSONArray();
				for (int i=0; i<entities.length; ++i) {
					Entity<?> item = entities[i];
					JSONObject json = new JSONObject();

					json.put("id", item.id);
					if (item.name != null) json.put("name", item.name);
					if (item.imageUrl != null) json.put("image", item.imageUrl);
					if (saveTip && ((Tip) item).text != null) {
						json.put("text", ((Tip) item).text);
					}
					if (item.isKnown()) json.put("isKnown", true);

					jsonArray.put(json);
				}

				return jsonArray;

			} catch (JSONException ex) {
				Log.e(FavoritesAdapter.class, ex);
			}
		}

		return null;
	}

	private void save(Context context) {
		try {
			JSONObject json = new JSONObject();
			// The lastUpdate value is the current time in whole seconds, cast to int.
			json.put("header", new JSONObject()
				.put("lastUpdate", (int) (System.currentTimeMillis() / 1000))
				.put("imageServer", imageServer)
				);

			JSONArray jsonArray;

			jsonArray = toJSONArray(articles, false);
			if (jsonArray != null) json.put("articles", jsonArray);

			jsonArray = toJSONArray(recipes, false);
			if (jsonArray != null) json.put("recipes", jsonArray);

			jsonArray = toJSONArray(tipGroups, false);
			if (jsonArray != null) json.put("tipGroups", jsonArray);

			jsonArray = toJSONArray(tips, true);
			if (jsonArray != null) json.put("tips", jsonArray);

			jsonArray = toJSONArray(experts, false);
			if (jsonArray != null) json.put("experts", jsonArray);

			jsonArray = toJSONArray(orders, false);
			if (jsonArray != null) json.put("orders", jsonArray);

			jsonArray = toJSONArray(bookTips, false);
			if (jsonArray != null) json.put("booktips", jsonArray);

			// The whole file is rewritten on every save; a JSONException before this point means
			// nothing is written.
			FileManager.putContent(new File(context.getFilesDir(), "favorites"), json.toString());

		} catch (JSONException ex) {
			Log.e(this, ex);
		}
	}

	/**
	 * Looks up the detail type from the entity itself, then defers to the four-argument toggle.
	 */
	public boolean toggle(Context context, Entity<?> entity, boolean refresh) {
		EntityDetailType type = EntityDetailType.byEntity(entity);
		return toggle(context, type, entity, refresh);
	}

	/**
	 * Returns true when the entity was added and false when it was removed or its type is not
	 * handled. For example, with two stored articles and a new id, newA has length 3, so 3 > 2
	 * gives true. The file is saved even when refresh is false; only the adapter and view update
	 * depend on it.
	 */
	public boolean toggle(Context context, EntityDetailType type, Entity<?> entity, boolean refresh) {
		Entity[] oldA, newA;
		BaseAdapter adapter;

		switch (type) {
		case ARTICLE:
			oldA = articles;
			articles = newA = toggle(oldA, entity);
			adapter = articlesAdapter;
			break;
		case EXPERT:
			oldA = experts;
			experts = newA = toggle(oldA, entity);
			adapter = expertsAdapter;
			break;
		case ORDER:
			// A non-Order entity under ORDER returns false before anything changes or is saved.
			if (!(entity instanceof Order)) return false;
			if (((Order) entity).type == Order.Type.ORDER) {
				oldA = orders;
				orders = newA = toggle(oldA, entity);
				adapter = ordersAdapter;
			} else {
				oldA = bookTips;
				bookTips = newA = toggle(oldA, entity);
				adapter = bookTipsAdapter;
			}
			break;
		case RECIPE:
			oldA = recipes;
			recipes = newA = toggle(oldA, entity);
			adapter = recipesAdapter;
			break;
		case TIP:
			oldA = tips;
			tips = newA = toggle(oldA, entity);
			adapter = tipsAdapter;
			break;
		case TIPGROUP:
			oldA = tipGroups;
			tipGroups = newA = toggle(oldA, entity);
			adapter = tipGroupsAdapter;
			break;

		default:
			return false;
		}

		// Keeps the saved header's image server in step with the entity just toggled, through
		// Helper.selectNotNull.
		imageServer = Helper.selectNotNull(new String[]{entity.header.imageServer, imageServer});
		save(context);

		if (refresh) {
			adapter.update(newA);
			notifyDataSetChanged();

			// The container visibility is only refreshed when the context is the MainActivity
			// holding the favorites layout.
			if (context instanceof MainActivity) {
				updateContainer((ViewGroup) ((MainActivity) context).findViewById(R.id.favorites_container));
			}
		}

		return oldA.length < newA.length;
	}

	/**
	 * Identity is by id alone: an entity whose id is already stored is removed, even if it is a
	 * different object; otherwise it is appended at the end.
	 */
	private static Entity<?>[] toggle(Entity<?>[] arr, Entity<?> value) {
		final int index = indexOf(arr, value.id);
		return (index == -1) ? add(arr, value) : removeAt(arr, index);
	}

	public boolean has(Entity<?> e) {
		EntityDetailType type = EntityDetailType.byEntity(e);
		return has(type, e);
	}

	public boolean has(EntityDetailType type, Entity<?> e) {
		return has(type, e.id);
	}

	public boolean has(EntityDetailType type, int id) {
		switch (type) {
		case ARTICLE: return indexOf(articles, id) != -1;
		case EXPERT: return indexOf(experts, id) != -1;
		// Orders and book tips share the ORDER type, so both arrays are searched.
		case ORDER: return (indexOf(orders, id) != -1) || (indexOf(bookTips, id) != -1);
		case RECIPE: return indexOf(recipes, id) != -1;
		case TIP: return indexOf(tips, id) != -1;
		case TIPGROUP: return indexOf(tipGroups, id) != -1;

		default:
			return false;
		}
	}

	/**
	 * Linear search that stops at the first null slot, so entries after a null are never found;
	 * returns -1 when absent.
	 */
	private static int indexOf(Entity<?>[] arr, int id) {
		for (int i=0; i<arr.length; ++i) {
			if (arr[i] == null) {
				break;
			}

			if (arr[i].id == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Copies into an array one longer and puts x in the last slot, for example [a, b] plus c gives
	 * [a, b, c].
	 */
	private static Entity<?>[] add(Entity<?>[] arr, Entity<?> x) {
		Entity<?>[] newarr = new Entity<?>[arr.length + 1];
		if (arr.length > 0) {
			System.arraycopy(arr, 0, newarr, 0, arr.length);
		}

		newarr[arr.length] = x;
		return newarr;
	}

	/**
	 * Returns the same array unchanged when no entity has the id.
	 */
	private static Entity<?>[] remove(Entity<?>[] arr, int id) {
		final int index = indexOf(arr, id);
		return (index != -1) ? removeAt(arr, index) : arr;
	}

	/**
	 * An index out of range returns the input unchanged, and removing the only element returns the
	 * shared Entity.EMPTY. For [a, b, c] and index 1, the first copy takes a, and since 1 < 2 the
	 * second copies one element starting at arr[2], giving [a, c]; for index 2 the second copy is
	 * skipped.
	 */
	private static Entity<?>[] removeAt(Entity<?>[] arr, int index) {
		if (index < 0 || index >= arr.length) {
			return arr;
		}

		if (arr.length == 1) {
			return Entity.EMPTY;
		}

		Entity<?>[] newarr = new Entity<?>[arr.length - 1];
		if (index > 0) {
			System.arraycopy(arr, 0, newarr, 0, index);
		}

		if (index < (newarr.length)) {
			System.arraycopy(arr, index + 1, newarr, index, newarr.length - index);
		}

		return newarr;
	}

	@Override
	public void clear() {
		super.clear();

		articlesAdapter.clear();
		recipesAdapter.clear();
		tipGroupsAdapter.clear();
		tipsAdapter.clear();
		expertsAdapter.clear();
		ordersAdapter.clear();
		bookTipsAdapter.clear();
	}

	@SuppressWarnings("unchecked")
	public void connectToView(View favorites) {
		AbstractAdapterEntityView view;

		view = (AbstractAdapterEntityView) favorites.findViewById(R.id.favorites_articles);
		view.setOnAdapterEntityViewStateListener(articlesStateListener);
		articlesAdapter.update(articles);
		articlesAdapter.setImageMode(false);
		view.setAdapter(articlesAdapter);

		view = (AbstractAdapterEntityView) favorites.findViewById(R.id.favorites_recipes);
		view.setOnAdapterEntityViewStateListener(recipesStateListener);
		recipesAdapter.update(recipes);
		recipesAdapter.setImageMode(false);
		view.setAdapter(recipesAdapter);

		view = (AbstractAdapterEntityView) favorites.findViewById(R.id.favorites_tipgroups);
		view.setOnAdapterEntityViewStateListener(tipGroupsStateListener);
		tipGroupsAdapter.update(tipGroups);
		tipGroupsAdapter.setImageMode(false);
		view.setAdapter(tipGroupsAdapter);

		view = (AbstractAdapterEntityView) favorites.findViewById(R.id.favorites_tips);
		view.setOnAdapterEntityViewStateListener(tipsStateListener);
		tipsAdapter.update(tips);
		tipsAdapter.setImageMode(false);
		view.setAdapter(tipsAdapter);

		view = (AbstractAdapterEntityView) favorites.findViewById(R.id.favorites_experts);
		view.setOnAdapterEntityViewStateListener(expertsStateListener);
		expertsAdapter.update(experts);
		expertsAdapter.setImageMode(false);
		view.setAdapter(expertsAdapter);

		view = (AbstractAdapterEntityView) favorites.findViewById(R.id.favorites_orders);
		view.setOnAdapterEntityViewStateListener(ordersStateListener);
		ordersAdapter.update(orders);
		ordersAdapter.setImageMode(false);
		view.setAdapter(ordersAdapter);

		view = (AbstractAdapterEntityView) favorites.findViewById(R.id.favorites_booktips);
		view.setOnAdapterEntityViewStateListener(bookTipsStateListener);
		bookTipsAdapter.update(bookTips);
		bookTipsAdapter.setImageMode(false);
		view.setAdapter(bookTipsAdapter);

		updateContainer((ViewGroup) favorites.findViewById(R.id.favorites_container));
	}

	/**
	 * The container must have at least two children: child 0 is shown when every section is empty
	 * and child 1 when any section has an entry. A null container is ignored.
	 */
	private void updateContainer(ViewGroup container) {
		if (container != null) {
			if (articles.length > 0
				|| recipes.length > 0
				|| tipGroups.length > 0
				|| tips.length > 0
				|| experts.length > 0
				|| orders.length > 0
				|| bookTips.length > 0
			) {
				container.getChildAt(0).setVisibility(View.GONE);
				container.getChildAt(1).setVisibility(View.VISIBLE);

			} else {
				container.getChildAt(0).setVisibility(View.VISIBLE);
				container.getChildAt(1).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The context must be a MainActivity, or the cast throws ClassCastException. The shared
	 * adapter from AdapterFactory is cleared first and then bound to the freshly shown favorites
	 * layout.
	 */
	public static void show(Context context) {
		FavoritesAdapter adapter = AdapterFactory.getInstance(context).getFavoritesAdapter();
		adapter.clear();

		MainActivity activity = (MainActivity) context;
		activity.showView(R.layout.view_favorites);
		adapter.connectToView(activity.getContentArea());
		activity.showProgress(false);
	}

	@Override
	protected Entity createEntity(JSONObject json, Header header) throws JSONException {
		/* not allowed for this type */
		return null;
	}

	@Override
	protected Entity[] createEntityArray(int length) {
		/* not allowed for this type */
		return null;
	}

	@Override
	protected int getEntityCodePrefix() {
		return 25;
	}

	@Override
	protected Uri.Builder getUrlSuffix(Uri.Builder url) {
		/* no, you cannot update this */
		return null;
	}

	@Override
	public Entity getItem(int position) {
		/* not allowed for this type */
		return null;
	}

	@Override
	public long getItemId(int position) {
		/* not allowed for this type */
		return 0;
	}

	@Override
	public int getCount() {
		/* not allowed for this type */
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/* not allowed for this type */
		return null;
	}

	@Override
	public void update(Context context, JSONObject json, Header header) {
		/* no, you cannot update this */
	}

}
